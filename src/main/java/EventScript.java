/*
 * Runs one scripted event command over repeated calls to execute. setProgram loads a short[]
 * command in which program[0] seeds waitTicks, program[1] selects the opcode, and the remaining
 * slots are operands read differently by each opcode. On each call, execute does the opcode's
 * one-time setup under needsInit, then draws and steps per-call state until finished is set. After
 * that, a negative waitTicks picks how the script cursor moves (advance, seek or skipToMarker),
 * and reset drops the references. Many opcodes pass this object to DialogScreens or
 * Game.instance.dialog, so the public fields serve as shared working state whose meaning changes
 * per opcode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏事件/剧本执行器类
public final class EventScript {
	/**
	 * Index 0 is the wait/continuation code and index 1 the opcode; every later slot is an operand
	 * whose meaning depends on the opcode, for example a string id, an actor key, a tile
	 * row/column or a jump target.
	 */
	public short[] program = null; // 事件指令数组
	public boolean finished = false; // 事件是否完成标志
	private boolean needsInit = true; // 是否需要初始化标志
	/**
	 * A positive value counts down once per call, and the script advances when it reaches zero.
	 * After the event finishes, a negative value is a continuation code: -1 advance, -2 menu
	 * branch, -3 or -6 skipToMarker, -5 seek program[7]. Zero or a positive value moves nothing.
	 */
	public short waitTicks = 0; // 等待帧数计数器
	/**
	 * Per-opcode counter: remaining repeats for opcodes 2 and 7, and transition progress for
	 * opcode 9.
	 */
	public short count = 0; // 循环计数器
	public String[] lines = null; // 文本行数组
	public String caption = ""; // 标题文本
	public boolean flagged = false; // 字符标记状态
	/**
	 * Portrait frame for dialog opcode 0, either taken from program[4] or chosen from the
	 * speaker's state.
	 */
	public short frame = -1; // 动画帧索引
	public byte lineCount = 0; // 文本行数
	/**
	 * Highlighted option in menu opcode 1, which the -2 continuation also reads to pick its
	 * branch. Opcode 12 reuses it to hold the index of the matching object.
	 */
	public byte selected = 0; // 当前选中项索引
	/**
	 * scrollX, scrollStart and scrollForward drive the back-and-forth marquee that opcode 1 uses
	 * for the selected option when it is longer than ten characters.
	 */
	public short scrollX = 0; // X轴滚动偏移量
	public short scrollStart = 0; // 滚动起始偏移
	public boolean scrollForward = true; // 滚动方向（正向/逆向）
	/**
	 * Holds the path from findPath in opcode 4, a single saved point in opcodes 6 and 7, and the
	 * item keys or gold amount in opcode 15.
	 */
	public int[][] points = null; // 路径点数组
	public byte[] buffer = new byte[2]; // 数据缓冲区
	public byte[] scratch = new byte[2]; // 临时数据缓冲区
	public byte[][] table = new byte[2][]; // 数据表（二维字节数组）
	public byte columns; // 每行字符数
	/**
	 * Opcode 15 only counts its display time while this is at most 1, and sets it back to 4 when
	 * it finishes. Because it is static, every instance shares it.
	 */
	public static byte fadeTicks = 4; // 淡入淡出帧数
	Walker target = null; // 目标行走对象
	public byte mode = 0; // 转场效果类型
	/**
	 * Number of caption characters revealed so far in opcode 1. Opcodes 15 and 16 reuse it as a
	 * frame counter that runs up to or down from 24.
	 */
	public short revealed = 0; // 已显示的字符数（打字机效果）
	public static int salt = -782063;
	/**
	 * Shared by all instances. Opcode 3 loads it and bianshenImage the first time it runs with
	 * operand -100 or -101.
	 */
	public static CartoonData bianshenData = null; // 变身动画（首次使用时加载）
	public static Image[] bianshenImage = null;

	// 设置事件程序数组
	public final void setProgram(short[] prog) {
		// Only the flags and reference fields are cleared here. Scalars such as revealed, count
		// and selected keep their previous values unless the new opcode's setup or its finishing
		// code resets them.
		program = prog;
		finished = false;
		needsInit = true;
		lines = null;
		target = null;
		points = null;
		// A positive delay counts down from the first call; a negative value is kept and read as
		// the continuation code once the event finishes.
		waitTicks = program[0]; // 初始延迟帧数
	}

	// 执行事件脚本主方法
	public final void execute(boolean skipAnim) {
		// Any RuntimeException thrown inside an opcode is printed and swallowed, so a failing
		// event is simply retried on the next call.
		try {
			if (finished) {
				return; // 事件已完成，直接返回
			}

			// 等待帧数倒计时
			boolean advanced = false;
			// The advance happens while this event is still running. advanced records that it
			// happened, so opcode 5 can avoid queueing a second advance through the -1
			// continuation.
			if (waitTicks > 0) {
				--waitTicks;
				if (waitTicks == 0) {
					Game.instance.getScript().advance();
					advanced = true;
				}
			}

			// The label lets opcode 3 leave the whole switch early and skip its unconditional
			// finished = true while its sequence is still playing.
			dispatch: switch (program[1]) {
			case 38:
				if (needsInit) {
					needsInit = false;
					DialogScreens.initTransitionBuffer(this);
				}

				DialogScreens.drawTransitionTiles(Game.instance.graphics);
				DialogScreens.stepColorFlash(this);
				break;
			case 0:
				if (needsInit) {
					needsInit = false;

					try {
						// Characters per line after leaving one character of margin on each side.
						// Example: screenWidth 176 and charWidth 12 give (176 - 24) / 12 = 12
						// columns.
						this.columns = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
						this.lines = DialogScreens.wrapText(Game.instance.getScript().getString(this.program[6]),
								Game.charWidth * this.columns, 0);
						this.lineCount = 0;
						DialogScreens.parseMarkup(this);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// When both actor keys are -1, the caption is one of three fixed name strings
					// picked by target.state; any other state leaves it empty. Otherwise the
					// caption is string program[5].
					this.target = Game.findActor(this.program[2], this.program[3]);
					if (this.program[2] == -1 && this.program[3] == -1) {
						short mode = this.target.state;
						String s = "";
						switch (mode) {
						case 0:
							s = "皇甫麟";
							break;
						case 1:
							s = "温雅";
							break;
						case 2:
							s = "柳菲烟";
							break;
						}
						this.caption = s;
					} else {
						this.caption = Game.instance.getScript().getString(this.program[5]);
					}

					if (this.target != null) {
						this.flagged = this.target.isMovingOnAxis();
						// Values up to 20 are used directly as the frame. 98 and 99 choose by
						// state from two tables (98 gives 3, 7 or 11; 99 gives 0, 5 or 9). Any
						// other value above 20 leaves frame unchanged.
						if (this.program[4] > 20) {
							switch (this.program[4]) {
							case 98:
								switch (this.target.state) {
								case 0:
									this.frame = 3;
									break;
								case 1:
									this.frame = 7;
									break;
								case 2:
									this.frame = 11;
								}
								break;
							case 99:
								switch (this.target.state) {
								case 0:
									this.frame = 0;
									break;
								case 1:
									this.frame = 5;
									break;
								case 2:
									this.frame = 9;
								}
								break;
							}
						} else {
							this.frame = this.program[4];
						}
					}
				}

				// The box is redrawn on every call, including skipped ones, but the text cursor
				// only moves when animation is not skipped.
				Game.instance.dialog.drawDialogBox(this, Game.instance.graphics);
				if (!skipAnim) {
					Game.instance.dialog.advanceTextCursor(this);
				}
				break;
			case 1:
				if (needsInit) {
					needsInit = false;
					// Option string ids sit at even slots from index 4 and their branch targets in
					// the odd slots after them. Example: a length-10 program has 3 options at 4, 6
					// and 8, with targets at 5, 7 and 9 for the -2 continuation.
					this.lineCount = (byte) ((this.program.length - 4) / 2);
					this.lines = new String[this.lineCount];
					// Left edge of the 11-character panel plus one character. Example: screenWidth
					// 176 and charWidth 12 give (176 - 132) / 2 + 12 = 34.
					this.scrollStart = (short) (((Game.screenWidth - Game.charWidth * 11) >> 1) + Game.charWidth);
					this.scrollX = this.scrollStart;
					this.selected = 0;
					this.scrollForward = true;
					int idx = 0;

					for (int i = 4; i < this.program.length; i += 2) {
						this.lines[idx] = Game.instance.getScript().getString(this.program[i]);
						++idx;
					}

					this.caption = Game.instance.getScript().getString(this.program[3]);
				}

				Graphics gfx = Game.instance.graphics;
				int panelW = Game.charWidth * 11;
				int panelH = Game.lineHeight * (this.lineCount + 4);
				int panelX = (Game.screenWidth - panelW) >> 1;
				// Subtraction binds tighter than the shift, so this is (screenHeight - panelH) / 2
				// plus 5.
				int panelY = (Game.screenHeight - panelH >> 1) + 5;
				DialogScreens.drawPanelFrame(gfx, panelX, panelY, panelW, panelH, false);
				panelY += Game.lineHeight;
				gfx.setColor(16767884);
				// The clip width grows with revealed, which uncovers the centred caption one
				// character width at a time.
				gfx.setClip((Game.screenWidth >> 1) - this.caption.length() * Game.charWidth / 2, panelY + 5,
						Game.charWidth * this.revealed, Game.lineHeight);
				gfx.drawString(this.caption, Game.screenWidth >> 1, panelY + 5, 17);
				panelY += Game.lineHeight << 1;
				panelX += Game.charWidth;
				gfx.setClip(panelX, panelY, Game.charWidth * 10 - 5, Game.lineHeight * this.lineCount);
				// Options appear only after the caption is fully shown. The selected one is drawn
				// at the marquee offset rather than at panelX, in the brighter colour.
				if (this.revealed == this.caption.length()) {
					for (int i = 0; i < this.lineCount; ++i) {
						gfx.setColor(16767884);
						if (this.selected == i) {
							gfx.drawString(this.lines[i], 5 + this.scrollX, panelY + Game.lineHeight * i, 0);
						} else {
							gfx.setColor(12163175);
							gfx.drawString(this.lines[i], panelX, panelY + Game.lineHeight * i, 0);
						}
					}
				}

				gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				if (skipAnim) {
					break;
				}

				// One caption character is revealed per call; pressing action jumps straight to
				// the full caption and uses up this call.
				if (this.revealed < this.caption.length()) {
					this.revealed++;
					if (Game.isActionPressed()) {
						this.revealed = (short) this.caption.length();
					}
					break;
				}

				// The marquee moves one pixel every other frame. It scrolls left until the text's
				// right end comes inside the ten-character area, then scrolls right until it is
				// back at scrollStart.
				if (this.lines[this.selected].length() > 10 && Game.frameCounter % 2 == 0) {
					if (this.scrollForward) {
						--this.scrollX;
						if (this.scrollX + Game.font.stringWidth(this.lines[this.selected])
								< this.scrollStart + Game.charWidth * 10) {
							this.scrollForward = false;
						}
					} else {
						++this.scrollX;
						if (this.scrollX >= this.scrollStart) {
							this.scrollForward = true;
						}
					}
				}

				// Codes 11 or 2 step to the previous option and 13 or 8 to the next, wrapping at
				// both ends. Each move restarts the marquee at scrollStart.
				if (Game.consumeKey(11) || Game.consumeKey(2)) {
					--this.selected;
					if (this.selected < 0) {
						this.selected = (byte) (this.lineCount - 1);
					}

					this.scrollX = this.scrollStart;
					this.scrollForward = true;
				} else if (Game.consumeKey(13) || Game.consumeKey(8)) {
					++this.selected;
					if (this.selected >= this.lineCount) {
						this.selected = 0;
					}

					this.scrollX = this.scrollStart;
					this.scrollForward = true;
				} else if (!Game.consumeKey(10) && !Game.consumeKey(4) && !Game.consumeKey(12) && !Game.consumeKey(6)
						&& Game.isActionPressed()) {
					this.revealed = 0;
					this.finished = true;
				}
				break;
			case 2:
				try {
					if (needsInit) {
						needsInit = false;

						try {
							// Operands: program[4] is a start action, or -1 for no change or -99
							// to blink arrived; program[5] is the repeat count, program[6] the
							// final action, and program[7] and program[8] are copied to the actor.
							// A missing actor finishes the event at once.
							this.target = Game.findActor(this.program[2], this.program[3]);
							if (this.target != null) {
								this.target.frameIndex = 0;
								this.target.frameSubTick = 0;
								if (this.program[4] != -1 && this.program[4] != -99) {
									this.target.setAction((byte) this.program[4]);
									this.target.updateFrame();
								}

								if (this.program[4] == -99) {
									this.target.arrived = false;
								}

								this.target.spriteKind = (byte) this.program[7];
								this.target.flashTicks = (byte) this.program[8];
							} else {
								this.finished = true;
							}

							this.count = this.program[5];
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}

					if (!skipAnim && !finished) {
						// With -99, count drops on every call and arrived flips each time.
						// Otherwise count drops only on calls where target.isBusy() returns true.
						if (this.count > 0) {
							if (this.program[4] == -99) {
								if (this.target.arrived) {
									this.target.arrived = false;
								} else {
									this.target.arrived = true;
								}

								--this.count;
							} else if (this.target.isBusy()) {
								--this.count;
							}
						}

						// A starting count of 0 reaches this on the first animated call, so the
						// final action is applied and the event ends at once.
						if (this.count == 0) {
							if (this.program[4] == -99) {
								this.target.arrived = true;
							} else {
								this.target.setAction((byte) this.program[6]);
								this.target.updateFrame();
							}

							this.finished = true;
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				if (needsInit) {
					needsInit = false;
					this.target = Game.findActor(this.program[2], this.program[3]);
					if (this.target != null) {
						if (this.program[4] == -101) {
							// The two operands -100 and -101 are mirror images: they set the same
							// timers to -1 or 0, add or subtract 150 from stepCount, set or clear
							// hasKey and keyLocked, and start sequence 0 or 1 on the shared Hero
							// buffer.
							if (EventScript.bianshenData == null) {
								EventScript.bianshenData = CartoonData.load("/bianshen.ct");
								EventScript.bianshenImage = CartoonData.loadAtlas(EventScript.bianshenData, "/bianshen.mpng", 0);
							}

							Hero.sharedBuffer.frameSet = EventScript.bianshenData;
							Hero.sharedBuffer.images = EventScript.bianshenImage;
							this.target.timers[Walker.STATE_KEY] = 0;
							this.target.timers[0] = 0;
							this.target.timers[Walker.STATE_WALK] = 0;
							this.target.timers[Walker.STATE_RUN] = 0;
							this.target.stepCount -= 150;
							this.target.hasKey = false;
							this.target.keyLocked = false;
							this.target.arrived = false;
							Hero.sharedBuffer.setSequence((short) 1);
						} else if (this.program[4] == -100) {
							if (EventScript.bianshenData == null) {
								EventScript.bianshenData = CartoonData.load("/bianshen.ct");
								EventScript.bianshenImage = CartoonData.loadAtlas(EventScript.bianshenData, "/bianshen.mpng", 0);
							}

							Hero.sharedBuffer.frameSet = EventScript.bianshenData;
							Hero.sharedBuffer.images = EventScript.bianshenImage;
							this.target.arrived = false;
							this.target.timers[Walker.STATE_KEY] = -1;
							this.target.timers[0] = -1;
							this.target.timers[Walker.STATE_WALK] = -1;
							this.target.timers[Walker.STATE_RUN] = -1;
							this.target.stepCount += 150;
							this.target.hasKey = true;
							this.target.keyLocked = true;
							Hero.sharedBuffer.setSequence((short) 0);
						} else if (this.program[4] == -99) {
							this.target.arrived = false;
							this.finished = true;
						} else if (this.program[4] == 99) {
							this.target.arrived = true;
							this.finished = true;
						} else {
							this.target.setAction((byte) this.program[4]);
							this.target.updateFrame();
						}
					}
				}

				Graphics gt = Game.instance.graphics;
				gt.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				// During -100 or -101 the shared buffer is drawn at the actor's map position minus
				// the camera on every call, including skipped ones.
				switch (this.program[4]) {
				case -101:
				case -100:
					Hero.sharedBuffer.drawFlipped(gt, this.target.pixelX - TileMap.cameraX,
							this.target.pixelY - TileMap.cameraY, false, false);
					break;
				}

				// The inner break falls through to finished = true once the sequence reports
				// finished, after setting the final flags. break dispatch leaves the event running
				// for another call.
				switch (this.program[4]) {
				case -101:
					if (Hero.sharedBuffer.finished) {
						this.target.hasKey = false;
						this.target.keyLocked = false;
						this.target.arrived = true;
						this.target.setSpeed((short) 0);
						this.target.updateFrame();
						break;
					}
					break dispatch;
				case -100:
					if (Hero.sharedBuffer.finished) {
						this.target.hasKey = true;
						this.target.keyLocked = true;
						this.target.arrived = true;
						this.target.setSpeed((short) 0);
						this.target.updateFrame();
						break;
					}
					break dispatch;
				}

				this.finished = true;
				break;
			case 4:
				if (needsInit) {
					needsInit = false;
					int pixelX = 0;
					int pixelY = 0;
					// Mode 0 turns tile row program[5] and column program[6] into the tile-centre
					// pixel (tile * 24 + 12; column 3 gives 84); a column of -1 uses the hero's
					// tile instead. Mode 1 takes program[5] and program[6] as raw pixels.
					switch (this.program[4]) {
					case 0:
						if (this.program[6] != -1) {
							pixelX = this.program[6] * 24 + 12;
							pixelY = this.program[5] * 24 + 12;
						} else {
							pixelX = Game.hero.tileCol * 24 + 12;
							pixelY = Game.hero.tileRow * 24 + 12;
						}
						break;
					case 1:
						pixelX = this.program[5];
						pixelY = this.program[6];
					}

					this.target = Game.findActor(this.program[2], this.program[3]);
					if (this.target != null) {
						// The path is computed once, at setup. Walking starts at pathIndex 1 with
						// action 1, or action 20 when the actor's state is 1.
						this.points = this.target.findPath(pixelX, pixelY);
						this.target.pathIndex = 1;
						this.target.setAction((byte) 1);
						if (this.target.state == 1) {
							this.target.setAction((byte) 20);
						}

						this.target.updateFrame();
					}
				}

				if (!skipAnim) {
					int pixelX2 = 0;
					int pixelY2 = 0;
					// The goal is worked out again on every call, so a hero-relative target uses
					// the hero's current tile, while the stored path stays the one found at setup.
					switch (this.program[4]) {
					case 0:
						if (this.program[6] != -1) {
							pixelX2 = this.program[6] * 24 + 12;
							pixelY2 = this.program[5] * 24 + 12;
						} else {
							pixelX2 = Game.hero.tileCol * 24 + 12;
							pixelY2 = Game.hero.tileRow * 24 + 12;
						}
						break;
					case 1:
						pixelX2 = this.program[5];
						pixelY2 = this.program[6];
					}

					boolean done = this.target.stepAlongPath(this.points, pixelX2, pixelY2);
					// program[7] == 1 makes the camera follow the walker on every step.
					if (this.program[7] == 1) {
						Game.instance.cursorX = this.target.pixelX;
						Game.instance.cursorY = this.target.pixelY;
						Game.instance.centerCamera();
					}

					if (done) {
						this.target.setAction((byte) 0);
						this.target.updateFrame();
						this.finished = true;
					}
				}
				break;
			case 5:
				if (needsInit) {
					needsInit = false;
					this.target = Game.findActor(this.program[2], this.program[3]);
					// With program[4] == -1 the direction comes from program[5]. Otherwise the
					// actor faces the opposite of the other actor's direction (0 and 2 swap, 1 and
					// 3 swap).
					if (this.program[4] == -1) {
						this.target.setDirection((byte) this.program[5]);
					} else {
						Walker other = Game.findActor(this.program[4], this.program[5]);
						switch (other.getDirection()) {
						case 0:
							this.target.setDirection((byte) 2);
							break;
						case 1:
							this.target.setDirection((byte) 3);
							break;
						case 2:
							this.target.setDirection((byte) 0);
							break;
						case 3:
							this.target.setDirection((byte) 1);
						}
					}

					this.target.updateFrame();
				}

				// This second decrement means waitTicks falls by up to two per call. Example: from
				// 3, the first call leaves 1; the second reaches 0 at the top, advances, and
				// finishes here without queueing -1. A starting value of 0 or below is forced to
				// -1.
				if (waitTicks > 0) {
					--this.waitTicks;
				} else {
					this.finished = true;
					if (!advanced) {
						this.waitTicks = -1;
					}
				}
				break;
			case 6:
				if (needsInit) {
					needsInit = false;
					this.points = new int[1][2];
					// Mode 0 uses tile row program[2] and column program[3], but row -1 falls
					// through to mode 3, which uses the hero's pixel position. Mode 1 uses raw
					// pixels. Mode 2 uses an actor's position and stays at 0,0 if the actor is
					// missing.
					switch (this.program[4]) {
					case 0:
						if (this.program[2] != -1) {
							this.points[0][0] = 24 * this.program[3] + 12;
							this.points[0][1] = 24 * this.program[2] + 12;
							break;
						}
					case 3:
						this.points[0][0] = Game.hero.pixelX;
						this.points[0][1] = Game.hero.pixelY;
						break;
					case 1:
						this.points[0][0] = this.program[2];
						this.points[0][1] = this.program[3];
						break;
					case 2:
						this.target = Game.findActor(this.program[2], this.program[3]);
						if (this.target != null) {
							this.points[0][0] = this.target.pixelX;
							this.points[0][1] = this.target.pixelY;
						}
					}

					// 将镜头从地图四角的区域拉回到可居中的位置
					int halfW = Game.screenWidth >> 1;
					int halfH = Game.screenHeight >> 1;
					// The four tests check half-screen rectangles at the top-left, top-right,
					// bottom-right and bottom-left of the map, in that order. Example: with halfW
					// 88, a cursor at (40, 30) lies in the first one and is moved to (88, halfH).
					if (GameUtils.pointInRect(Game.instance.cursorX, Game.instance.cursorY, 0, 0, halfW, halfH)) {
						Game.instance.cursorX = halfW;
						Game.instance.cursorY = halfH;
					} else {
						int rightX = TileMap.getInstance().layers[0].frameHeight * 24 - halfW;
						if (GameUtils.pointInRect(Game.instance.cursorX, Game.instance.cursorY, rightX, 0, halfW, halfH)) {
							Game.instance.cursorX = rightX;
							Game.instance.cursorY = halfH;
						} else {
							int cornerX = TileMap.getInstance().layers[0].frameHeight * 24 - halfW;
							int cornerY = TileMap.getInstance().layers[0].frameWidth * 24 - halfH;
							if (GameUtils.pointInRect(Game.instance.cursorX, Game.instance.cursorY, cornerX, cornerY, halfW,
									halfH)) {
								Game.instance.cursorX = cornerX;
								Game.instance.cursorY = cornerY;
							} else {
								int bottomY = TileMap.getInstance().layers[0].frameWidth * 24 - halfH;
								if (GameUtils.pointInRect(Game.instance.cursorX, Game.instance.cursorY, 0, bottomY, halfW,
										halfH)) {
									Game.instance.cursorX = halfW;
									Game.instance.cursorY = bottomY;
								}
							}
						}
					}
				}

				if (!skipAnim) {
					// program[5] is handed to moveTowards on every animated call, and the pan ends
					// on the first call where it returns true.
					if (Game.instance.moveTowards(this.points[0][0], this.points[0][1], this.program[5])) {
						this.finished = true;
					}
				}
				break;
			case 7:
				if (needsInit) {
					needsInit = false;
					this.points = new int[1][2];
					// The camera position is saved so the shake can be undone exactly when count
					// reaches zero.
					this.points[0][0] = TileMap.cameraX;
					this.points[0][1] = TileMap.cameraY;
					this.count = this.program[4];
				}

				if (!skipAnim) {
					if (this.count > 0) {
						--this.count;
						// Java's % keeps the sign of the dividend, so each offset's size stays
						// below the size of program[2] or program[3].
						TileMap.cameraX = this.points[0][0] + GameUtils.randomInt() % this.program[2];
						TileMap.cameraY = this.points[0][1] + GameUtils.randomInt() % this.program[3];
					}

					if (this.count == 0) {
						TileMap.cameraX = this.points[0][0];
						TileMap.cameraY = this.points[0][1];
						this.finished = true;
					}
				}
				break;
			case 8:
				if (needsInit) {
					needsInit = false;
					// When program[3] is 0, the value jumps straight to its end value (0 when
					// program[2] is 0, otherwise 10) and the event finishes on the first animated
					// call. Otherwise it starts at the opposite end.
					if (program[2] == 0) {
						if (this.program[3] != 0) {
							Game.instance.difficulty = 10;
						} else {
							Game.instance.difficulty = 0;
						}
					} else if (this.program[3] == 0) {
						Game.instance.difficulty = 10;
					} else {
						Game.instance.difficulty = 0;
					}
				}

				if (!skipAnim) {
					if (this.program[3] == 0) {
						this.finished = true;
					} else if (this.program[2] == 0) {
						// The value steps by 4 and is clamped. Example: 10, 6, 2, then 0 finishes
						// after three animated calls; going up runs 0, 4, 8, then 10.
						Game.instance.difficulty -= 4;
						if (Game.instance.difficulty <= 0) {
							Game.instance.difficulty = 0;
							this.finished = true;
						}
					} else {
						Game.instance.difficulty += 4;
						if (Game.instance.difficulty >= 10) {
							Game.instance.difficulty = 10;
							this.finished = true;
						}
					}
				}
				break;
			case 9:
				if (needsInit) {
					needsInit = false;
					if (program[3] == -1) {
						// program[3] gives the wipe style, or -1 picks one at random.
						// Game.instance.active is cleared at setup and set true again only when a
						// program[2] != 0 wipe finishes.
						this.mode = (byte) GameUtils.randomRangeSum(0, 5);
					} else {
						this.mode = (byte) this.program[3];
					}

					Game.instance.active = false;
					// With program[2] == 0, count starts at 0, so the black blocks begin at full
					// size and shrink. Otherwise count starts at its maximum, so the blocks start
					// empty and grow.
					if (this.program[2] == 0) {
						this.count = 0;
						if (this.mode == 6) {
							Game.instance.values = new int[1600];

							for (int i = 0; i < Game.instance.values.length; ++i) {
								Game.instance.values[i] = -16777216;
							}
						}
					} else {
						switch (this.mode) {
						case 0:
							this.count = 16;
							break;
						case 1:
							this.count = 16;
							break;
						case 2:
							this.count = (short) (16 + Game.screenWidth / 16);
							break;
						case 3:
							this.count = 16;
							break;
						case 4:
							this.count = (short) (16 + Game.screenHeight / 16);
							break;
						case 5:
							this.count = 16;
							break;
						case 6:
							this.count = 0;
							Game.instance.values = new int[1600];
						}
					}
				}

				Graphics gp = Game.instance.graphics;
				gp.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				gp.setColor(0);
				switch (this.mode) {
				case 0:
					// Mode 0 shrinks each 16-pixel block toward its centre, mode 1 toward its
					// top-left, mode 3 shrinks vertical bars and mode 5 horizontal bars.
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						for (int j = 0; j < Game.screenWidth / 16; ++j) {
							gp.fillRect((j << 4) + this.count / 2, (i << 4) + this.count / 2, 16 - this.count,
									16 - this.count);
						}
					}
					break;
				case 1:
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						for (int j = 0; j < Game.screenWidth / 16; ++j) {
							gp.fillRect(j << 4, i << 4, 16 - this.count, 16 - this.count);
						}
					}
					break;
				case 2:
					for (int i = 0; i < Game.screenWidth / 16; ++i) {
						// Staggered wipe, where column i has width 16 - count + W/16 - i. Example:
						// width 176 gives 11 columns and count runs 0 to 27; column 10 reaches
						// zero width at count 17 and column 0 at 27.
						gp.fillRect(i << 4, 0, 16 - this.count + Game.screenWidth / 16 - i, Game.screenHeight);
					}
					break;
				case 3:
					for (int i = 0; i < Game.screenWidth / 16; ++i) {
						gp.fillRect((i << 4) + this.count / 2, 0, 16 - this.count, Game.screenHeight);
					}
					break;
				case 4:
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						gp.fillRect(0, i << 4, Game.screenWidth, 16 - this.count + Game.screenHeight / 16 - i);
					}
					break;
				case 5:
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						gp.fillRect(0, (i << 4) + this.count / 2, Game.screenWidth, 16 - this.count);
					}
					break;
				case 6:
					for (int i = 0; i < 8; ++i) {
						for (int j = 0; j < 6; ++j) {
							// Mode 6 tiles the single 40x40 pixel array six across and eight down,
							// covering a fixed 240 by 320 region from the origin whatever the
							// screen size.
							gp.drawRGB(Game.instance.values, 0, 40, j * 40, i * 40, 40, 40, true);
						}
					}
				}

				if (skipAnim) {
					break;
				}

				if (this.mode == 6) {
					this.count++;
					if (this.program[2] == 0) {
						// Each step fills the whole array with the constant chosen by count. The
						// two directions walk the same constants in opposite order, and after step
						// 10 the array is released.
						for (int j = 0; j < Game.instance.values.length; ++j) {
							switch (this.count) {
							case 1:
								Game.instance.values[j] = -436207616;
								break;
							case 2:
								Game.instance.values[j] = -855638016;
								break;
							case 3:
								Game.instance.values[j] = -1275068416;
								break;
							case 4:
								Game.instance.values[j] = -1694498816;
								break;
							case 5:
								Game.instance.values[j] = -2113929216;
								break;
							case 6:
								Game.instance.values[j] = 1761607680;
								break;
							case 7:
								Game.instance.values[j] = 1342177280;
								break;
							case 8:
								Game.instance.values[j] = 922746880;
								break;
							case 9:
								Game.instance.values[j] = 503316480;
								break;
							case 10:
								Game.instance.values[j] = 0;
							}
						}

						if (this.count > 10) {
							Game.instance.values = null;
							this.finished = true;
							Game.instance.active = false;
						}
					} else {
						for (int j = 0; j < Game.instance.values.length; ++j) {
							switch (this.count) {
							case 1:
								Game.instance.values[j] = 0;
								break;
							case 2:
								Game.instance.values[j] = 503316480;
								break;
							case 3:
								Game.instance.values[j] = 922746880;
								break;
							case 4:
								Game.instance.values[j] = 1342177280;
								break;
							case 5:
								Game.instance.values[j] = 1761607680;
								break;
							case 6:
								Game.instance.values[j] = -2113929216;
								break;
							case 7:
								Game.instance.values[j] = -1694498816;
								break;
							case 8:
								Game.instance.values[j] = -1275068416;
								break;
							case 9:
								Game.instance.values[j] = -855638016;
								break;
							case 10:
								Game.instance.values[j] = -436207616;
							}
						}

						if (this.count > 10) {
							Game.instance.values = null;
							this.finished = true;
							Game.instance.active = true;
						}
					}
					break;
				}

				// For modes 0 to 5, count is clamped at its end value so the last frame drawn
				// stays in place until the event is reset.
				if (this.program[2] == 0) {
					switch (this.mode) {
					case 0:
					case 1:
					case 3:
					case 5:
						this.count++;
						if (this.count > 16) {
							this.count = 16;
							this.finished = true;
							Game.instance.active = false;
						}
						break;
					case 2:
						this.count++;
						if (this.count > 16 + Game.screenWidth / 16) {
							this.count = (short) (16 + Game.screenWidth / 16);
							this.finished = true;
							Game.instance.active = false;
						}
						break;
					case 4:
						this.count++;
						if (this.count > 16 + Game.screenHeight / 16) {
							this.count = (short) (16 + Game.screenHeight / 16);
							this.finished = true;
							Game.instance.active = false;
						}
					}
				} else {
					this.count--;
					if (this.count < 0) {
						this.count = 0;
						this.finished = true;
						Game.instance.active = true;
					}
				}
				break;
			case 10:
				if (needsInit) {
					needsInit = false;
					this.target = Game.findActor(this.program[2], this.program[3]);
					if (this.target != null) {
						// Only actors with state 0 to 2 get arrived set. The tile comes from
						// program[4] and program[5], or from the hero's row and column when
						// program[4] is -1.
						if (this.target.state < 3 && this.target.state >= 0) {
							this.target.arrived = true;
						}

						if (this.program[4] != -1) {
							this.target.setTile(this.program[4], this.program[5]);
						} else {
							this.target.setTile(Game.hero.tileRow, Game.hero.tileCol);
						}

						this.target.setDirection((byte) this.program[6]);
						this.target.updateFrame();
						if (this.program[7] == 1) {
							Game.instance.cursorX = this.target.pixelX;
							Game.instance.cursorY = this.target.pixelY;
							Game.instance.centerCamera();
						}
					}

					// The event finishes on the first call even when no actor matched.
					this.finished = true;
				}
				break;
			case 11:
				if (needsInit) {
					needsInit = false;
					// One-shot write into column 10 of the grid row chosen by program[2].
					Game.instance.grid[this.program[2]][10] = 30;
					this.finished = true;
				}
				break;
			case 12:
				if (needsInit) {
					needsInit = false;
					boolean found = false;
					// The search runs from the end, so if several objects match state and
					// lastState, the one with the highest index is used.
					for (int j = Game.instance.objects.length - 1; j >= 0; --j) {
						if (Game.instance.objects[j].state == this.program[2]
								&& Game.instance.objects[j].lastState == this.program[3]) {
							this.selected = (byte) j;
							// handleInput may finish the event at once. If it does not, the
							// object's updateCase runs on each animated call until its action
							// changes.
							this.finished = Game.instance.objects[j].handleInput(this.program[4], this.program[5]);
							found = true;
							break;
						}
					}
					if (!found) {
						// With no live object to match, only the flag is recorded and the event
						// ends.
						PlayerSprite.setFlag(this.program[2], this.program[3], this.program[5]);
						this.finished = true;
					}
				}

				if (!skipAnim) {
					if (!this.finished) {
						byte tempAction = Game.instance.objects[this.selected].action;
						Game.instance.objects[this.selected].updateCase();
						if (tempAction != Game.instance.objects[this.selected].action) {
							this.finished = true;
						}
					}
				}
				break;
			case 13:
				if (needsInit) {
					needsInit = false;
					for (int j = Game.instance.objects.length - 1; j >= 0; --j) {
						if (Game.instance.objects[j].state == this.program[2]
								&& Game.instance.objects[j].lastState == this.program[3]) {
							Game.instance.objects[j].walkFrame = 30;
							break;
						}
					}
					this.finished = true;
				}
				break;
			case 14:
				// Setup waits for an animated call, so the map change never starts during skipped
				// calls and the event stays unfinished through them.
				if (needsInit && !skipAnim) {
					needsInit = false;
					Game.pendingValue = program[2];
					// A destination of 20 is redirected to 12 when flags[0] is 29 and
					// Hero.defaultPair[0] is at least 3.
					if (this.program[2] == 20 && Game.instance.flags[0] == 29 && Hero.defaultPair[0] >= 3) {
						Game.pendingValue = 12;
					}

					// The hero is placed at the centre of tile row program[3], column program[4],
					// then loadStep and state 9 take over.
					Game.hero.pixelX = this.program[4] * 24 + 12;
					Game.hero.pixelY = this.program[3] * 24 + 12;
					Game.hero.syncTileFromPixels();
					Game.hero.setAction((byte) 0);
					Game.hero.setDirection((byte) this.program[5]);
					Game.hero.updateFrame();
					Game.loadStep = 0;
					Game.setState((byte) 9);
					this.finished = true;
				}
				break;
			case 15:
				if (needsInit) {
					needsInit = false;
					caption = "获得物品";
					this.lines = new String[4];
					this.points = new int[1][4];

					for (int j = 0; j < 4; ++j) {
						this.lines[j] = "";
						this.points[0][j] = 0;
					}

					// program[2] != 0 takes the reward from the matching object and marks it
					// taken. stateData[4] == 0 means item stateData[5], otherwise a gold amount,
					// and state 5 objects add up to two more items from stateData[6] and
					// stateData[7].
					if (this.program[2] != 0) {
						int count = Game.instance.objects.length - 1;

						while (true) {
							if (count < 0) {
								break;
							}

							if (Game.instance.objects[count].state == this.program[3]
									&& Game.instance.objects[count].lastState == this.program[4]) {
								Game.instance.objects[count].action = 1;
								PlayerSprite.setFlag(this.program[3], this.program[4], 1);
								if (Game.instance.objects[count].stateData[4] == 0) {
									this.points[0][0] = Game.instance.objects[count].stateData[5];
									this.lines[0] = GameData.getInstance()
											.getNamesByKey(Game.instance.objects[count].stateData[5])[0];
									GameData.getInstance().addCount((short) this.points[0][0], (short) 1);
								} else {
									this.points[0][0] = Game.instance.objects[count].stateData[5];
									this.lines[0] = "金钱";
									GameData.gold += this.points[0][0];
								}

								if (Game.instance.objects[count].state == 5) {
									for (int slot = 1; slot < 3; ++slot) {
										if (Game.instance.objects[count].stateData[slot + 5] > 0) {
											this.points[0][slot] = Game.instance.objects[count].stateData[slot + 5];
											this.lines[slot] = GameData.getInstance()
													.getNamesByKey(Game.instance.objects[count].stateData[slot + 5])[0];
											GameData.getInstance().addCount((short) this.points[0][slot], (short) 1);
										}
									}
								}
								break;
							}
							--count;
						}
					} else {
						// Direct form: program[3] == 0 gives item program[4], otherwise program[4]
						// gold, plus extra items from program[5] to program[7] when they are
						// positive.
						if (this.program[3] == 0) {
							this.points[0][0] = this.program[4];
							this.lines[0] = GameData.getInstance().getNamesByKey(this.program[4])[0];
							GameData.getInstance().addCount((short) this.points[0][0], (short) 1);
						} else {
							this.points[0][0] = this.program[4];
							this.lines[0] = "金钱";
							GameData.gold += this.points[0][0];
						}

						for (int j = 1; j < 4; ++j) {
							if (this.program[j + 4] > 0) {
								this.points[0][j] = this.program[j + 4];
								this.lines[j] = GameData.getInstance().getNamesByKey(this.program[j + 4])[0];
								GameData.getInstance().addCount((short) this.points[0][j], (short) 1);
							}
						}
					}
				}

				Game.instance.dialog.drawItemLossList(this, Game.instance.graphics);
				// The list stays on screen for 24 counted calls, which only start once fadeTicks
				// is at most 1.
				if (fadeTicks <= 1 && !skipAnim) {
					if (this.revealed < 24) {
						++this.revealed;
					}

					if (this.revealed == 24) {
						this.finished = true;
						this.revealed = 0;
						fadeTicks = 4;
					}
				}
				break;
			case 16:
				if (needsInit) {
					needsInit = false;
					// Paying exactly the amount held is allowed. Example: gold 50 and cost 50
					// leaves 0. If the player cannot pay, the script seeks to program[2] and the
					// event ends with no resting screen.
					if (GameData.gold - this.program[3] >= 0) {
						GameData.gold -= this.program[3];

						for (short hp = 0; hp < Game.players.length; ++hp) {
							Game.players[hp].refreshStats();
						}

						this.revealed = 24;
					} else {
						this.revealed = 0;
						Game.instance.getScript().seek(this.program[2]);
						this.finished = true;
					}
				}

				Graphics gs = Game.instance.graphics;
				if (revealed > 0) {
					gs.setClip(0, 0, Game.screenWidth, Game.screenHeight);
					gs.setColor(0);
					gs.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
					gs.setColor(16767884);
					gs.drawString("休息中.....", Game.screenWidth >> 1, Game.screenHeight >> 1, 17);
					gs.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				}

				if (skipAnim) {
					break;
				}

				// The black resting screen shows for 24 animated calls, then the script skips to
				// its next marker.
				if (this.revealed > 0 && --this.revealed == 0) {
					Game.instance.getScript().skipToMarker();
					this.finished = true;
				}
				break;
			case 17:
				if (needsInit) {
					needsInit = false;
					// Mode 0 centres the camera on pixel (program[3], program[4]); mode 1 on the
					// centre of tile row program[3], column program[4].
					switch (program[2]) {
					case 0:
						Game.instance.cursorX = this.program[3];
						Game.instance.cursorY = this.program[4];
						Game.instance.centerCamera();
						break;
					case 1:
						Game.instance.cursorX = this.program[4] * 24 + 12;
						Game.instance.cursorY = this.program[3] * 24 + 12;
						Game.instance.centerCamera();
					}
					this.finished = true;
				}
				break;
			case 18:
				if (needsInit) {
					needsInit = false;
					// Opcodes 18 to 40 hand their work to DialogScreens or the dialog object.
					// Where a case never sets finished itself, it ends only if the called routine
					// sets the public finished field.
					DialogScreens.loadTargetList(this);
				}

				DialogScreens.waitUntilReady(this, skipAnim);
				break;
			case 19:
				if (needsInit) {
					needsInit = false;
					Game.instance.dialog.wrapTextLines(this);
				}

				Game.instance.dialog.drawCenteredText(this, Game.instance.graphics);
				DialogScreens.tickFadeCounter(this, skipAnim);
				break;
			case 20:
				if (needsInit) {
					needsInit = false;
					DialogScreens.applyMenuChoice(this);
				}
				break;
			case 21:
				if (needsInit) {
					needsInit = false;
					// Opcodes 21 and 22 do nothing but finish, so only their continuation code has
					// any effect.
					finished = true;
				}
				break;
			case 22:
				if (needsInit) {
					needsInit = false;
				}

				finished = true;
				break;
			case 23:
				if (needsInit) {
					needsInit = false;
					DialogScreens.applyItemLoss(this);
				}

				Game.instance.dialog.drawItemLossList(this, Game.instance.graphics);
				DialogScreens.tickDelayCounter(this, skipAnim);
				break;
			case 24:
				if (needsInit) {
					needsInit = false;
					DialogScreens.loadSkillList(this);
				}

				Game.instance.dialog.drawSkillList(this, Game.instance.graphics);
				DialogScreens.tickCounter(this, skipAnim);
				break;
			case 25:
				if (needsInit) {
					needsInit = false;
					DialogScreens.addStatValue(this);
				}
				break;
			case 26:
				if (needsInit) {
					needsInit = false;
					DialogScreens.switchActiveCharacter(this);
				}
				break;
			case 27:
				if (needsInit) {
					needsInit = false;
					DialogScreens.markStepDone(this);
				}
				break;
			case 28:
				if (needsInit) {
					needsInit = false;
					DialogScreens.completeStep(this);
				}
				break;
			case 29:
				if (needsInit) {
					needsInit = false;
					DialogScreens.openScreenForState(this);
				}
				break;
			case 30:
				if (needsInit) {
					needsInit = false;
					DialogScreens.setSettingFlag(this);
				}
				break;
			case 33:
				if (needsInit) {
					needsInit = false;
					DialogScreens.setSpritePosition(this);
				}
				break;
			case 34:
				if (needsInit) {
					needsInit = false;
					DialogScreens.moveEnemiesToward(this, skipAnim);
				}
				break;
			case 35:
				if (needsInit) {
					needsInit = false;
					Game.instance.dialog.startFade(this);
				}
				DialogScreens.drawScreenBuffer(Game.instance.graphics);
				Game.instance.dialog.blurFadeFrame(this);
				break;
			case 36:
				if (needsInit) {
					needsInit = false;
					DialogScreens.resetScrollState();
				}

				DialogScreens.drawSaveMenu(Game.instance.graphics);
				DialogScreens.handleRecordInput(this);
				break;
			case 37:
				if (needsInit) {
					needsInit = false;
					DialogScreens.prepareDialogText(this);
				}

				Game.instance.dialog.drawDialogBox(this, Game.instance.graphics);
				Game.instance.dialog.advanceTextIfReady(this, skipAnim);
				break;
			case 39:
				if (needsInit) {
					needsInit = false;
					// Sets the pending destination value without moving the hero or changing
					// state, unlike opcode 14.
					Game.pendingValue = program[2];
					this.finished = true;
				}
				break;
			case 40:
				if (needsInit) {
					needsInit = false;
					DialogScreens.placePlayer(this);
					finished = true;
				}
			}

			if (finished) {
				// Example for -2: with selected 1 and program[2] != 1, the script seeks to
				// program[7], which is the target stored just after the second option id, and then
				// setMode(1) is called.
				switch (waitTicks) {
				case -6:
					Game.instance.getScript().skipToMarker();
					break;
				case -5:
					Game.instance.getScript().seek(program[7]);
					break;
				case -3:
					Game.instance.getScript().skipToMarker();
					break;
				case -2:
					if (program[2] == 1) {
						Game.instance.getScript().skipToMarker();
					} else {
						Game.instance.getScript().seek(program[5 + (selected << 1)]);
					}

					Game.instance.getScript().setMode(selected);
					break;
				case -1:
					Game.instance.getScript().advance();
				}

				// finished stays true after reset, so later execute calls return at the top
				// without reading the cleared program until setProgram is called again.
				reset();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	// 重置事件执行器状态及资源
	public final void reset() {
		if (GameCanvas.checkIntegrity15()) {
			return;
		}

		program = null;
		lines = null;
		target = null;
		points = null;
	}
}
