import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏事件/剧本执行器类
public final class EventScript {
	public short[] program = null; // 事件指令数组
	public boolean finished = false; // 事件是否完成标志
	private boolean needsInit = true; // 是否需要初始化标志
	public short waitTicks = 0; // 等待帧数计数器
	public short count = 0; // 循环计数器
	public String[] lines = null; // 文本行数组
	public String caption = ""; // 标题文本
	public boolean flagged = false; // 字符标记状态
	public short frame = -1; // 动画帧索引
	public byte lineCount = 0; // 文本行数
	public byte selected = 0; // 当前选中项索引
	public short scrollX = 0; // X轴滚动偏移量
	public short scrollStart = 0; // 滚动起始偏移
	public boolean scrollForward = true; // 滚动方向（正向/逆向）
	public int[][] points = null; // 路径点数组
	public byte[] buffer = new byte[2]; // 数据缓冲区
	public byte[] scratch = new byte[2]; // 临时数据缓冲区
	public byte[][] table = new byte[2][]; // 数据表（二维字节数组）
	public byte columns; // 每行字符数
	public static byte fadeTicks = 4; // 淡入淡出帧数
	Walker target = null; // 目标行走对象
	public byte mode = 0; // 转场效果类型
	public short revealed = 0; // 已显示的字符数（打字机效果）
	public static int salt = -782063;
	public static CartoonData bianshenData = null; // 变身动画（首次使用时加载）
	public static Image[] bianshenImage = null;

	// 设置事件程序数组
	public final void setProgram(short[] prog) {
		program = prog;
		finished = false;
		needsInit = true;
		lines = null;
		target = null;
		points = null;
		waitTicks = program[0]; // 初始延迟帧数
	}

	// 执行事件脚本主方法
	public final void execute(boolean skipAnim) {
		try {
			if (finished) {
				return; // 事件已完成，直接返回
			}

			// 等待帧数倒计时
			boolean advanced = false;
			if (waitTicks > 0) {
				--waitTicks;
				if (waitTicks == 0) {
					Game.instance.getScript().advance();
					advanced = true;
				}
			}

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
					EventScript ev = this;
					EventScript evText = this;

					try {
						evText.columns = (byte) ((Game.screenWidth - (Game.charWidth << 1)) / Game.charWidth);
						evText.lines = DialogScreens.wrapText(Game.instance.getScript().getString(evText.program[6]),
								Game.charWidth * evText.columns, 0);
						evText.lineCount = 0;
						DialogScreens.parseMarkup(evText);
					} catch (Exception e) {
						e.printStackTrace();
					}

					ev.target = Game.findActor(ev.program[2], ev.program[3]);
					if (ev.program[2] == -1 && ev.program[3] == -1) {
						short mode = ev.target.state;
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
						ev.caption = s;
					} else {
						ev.caption = Game.instance.getScript().getString(ev.program[5]);
					}

					if (ev.target != null) {
						ev.flagged = ev.target.isMovingOnAxis();
						if (ev.program[4] > 20) {
							switch (ev.program[4]) {
							case 98:
								switch (ev.target.state) {
								case 0:
									ev.frame = 3;
									break;
								case 1:
									ev.frame = 7;
									break;
								case 2:
									ev.frame = 11;
								}
								break;
							case 99:
								switch (ev.target.state) {
								case 0:
									ev.frame = 0;
									break;
								case 1:
									ev.frame = 5;
									break;
								case 2:
									ev.frame = 9;
								}
								break;
							}
						} else {
							ev.frame = ev.program[4];
						}
					}
				}

				Game.instance.dialog.drawDialogBox(this, Game.instance.graphics);
				if (!skipAnim) {
					Game.instance.dialog.advanceTextCursor(this);
				}
				break;
			case 1:
				if (needsInit) {
					needsInit = false;
					EventScript ev2 = this;
					ev2.lineCount = (byte) ((ev2.program.length - 4) / 2);
					ev2.lines = new String[ev2.lineCount];
					ev2.scrollStart = (short) (((Game.screenWidth - Game.charWidth * 11) >> 1) + Game.charWidth);
					ev2.scrollX = ev2.scrollStart;
					ev2.selected = 0;
					ev2.scrollForward = true;
					int idx = 0;

					for (int i = 4; i < ev2.program.length; i += 2) {
						ev2.lines[idx] = Game.instance.getScript().getString(ev2.program[i]);
						++idx;
					}

					ev2.caption = Game.instance.getScript().getString(ev2.program[3]);
				}

				Graphics gfx = Game.instance.graphics;
				EventScript ev2 = this;
				int panelW = Game.charWidth * 11;
				int panelH = Game.lineHeight * (ev2.lineCount + 4);
				int panelX = (Game.screenWidth - panelW) >> 1;
				int panelY = (Game.screenHeight - panelH >> 1) + 5;
				DialogScreens.drawPanelFrame(gfx, panelX, panelY, panelW, panelH, false);
				panelY += Game.lineHeight;
				gfx.setColor(16767884);
				gfx.setClip((Game.screenWidth >> 1) - ev2.caption.length() * Game.charWidth / 2, panelY + 5,
						Game.charWidth * ev2.revealed, Game.lineHeight);
				gfx.drawString(ev2.caption, Game.screenWidth >> 1, panelY + 5, 17);
				panelY += Game.lineHeight << 1;
				panelX += Game.charWidth;
				gfx.setClip(panelX, panelY, Game.charWidth * 10 - 5, Game.lineHeight * ev2.lineCount);
				if (ev2.revealed == ev2.caption.length()) {
					for (int i = 0; i < ev2.lineCount; ++i) {
						gfx.setColor(16767884);
						if (ev2.selected == i) {
							gfx.drawString(ev2.lines[i], 5 + ev2.scrollX, panelY + Game.lineHeight * i, 0);
						} else {
							gfx.setColor(12163175);
							gfx.drawString(ev2.lines[i], panelX, panelY + Game.lineHeight * i, 0);
						}
					}
				}

				gfx.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				if (skipAnim) {
					break;
				}

				if (ev2.revealed < ev2.caption.length()) {
					ev2.revealed++;
					if (Game.isActionPressed()) {
						ev2.revealed = (short) ev2.caption.length();
					}
					break;
				}

				if (ev2.lines[ev2.selected].length() > 10 && Game.frameCounter % 2 == 0) {
					if (ev2.scrollForward) {
						--ev2.scrollX;
						if (ev2.scrollX + Game.font.stringWidth(ev2.lines[ev2.selected])
								< ev2.scrollStart + Game.charWidth * 10) {
							ev2.scrollForward = false;
						}
					} else {
						++ev2.scrollX;
						if (ev2.scrollX >= ev2.scrollStart) {
							ev2.scrollForward = true;
						}
					}
				}

				if (Game.consumeKey(11) || Game.consumeKey(2)) {
					--ev2.selected;
					if (ev2.selected < 0) {
						ev2.selected = (byte) (ev2.lineCount - 1);
					}

					ev2.scrollX = ev2.scrollStart;
					ev2.scrollForward = true;
				} else if (Game.consumeKey(13) || Game.consumeKey(8)) {
					++ev2.selected;
					if (ev2.selected >= ev2.lineCount) {
						ev2.selected = 0;
					}

					ev2.scrollX = ev2.scrollStart;
					ev2.scrollForward = true;
				} else if (!Game.consumeKey(10) && !Game.consumeKey(4) && !Game.consumeKey(12) && !Game.consumeKey(6)
						&& Game.isActionPressed()) {
					ev2.revealed = 0;
					ev2.finished = true;
				}
				break;
			case 2:
				try {
					if (needsInit) {
						needsInit = false;
						EventScript ev3 = this;

						try {
							ev3.target = Game.findActor(ev3.program[2], ev3.program[3]);
							if (ev3.target != null) {
								ev3.target.frameIndex = 0;
								ev3.target.frameSubTick = 0;
								if (ev3.program[4] != -1 && ev3.program[4] != -99) {
									ev3.target.setAction((byte) ev3.program[4]);
									ev3.target.updateFrame();
								}

								if (ev3.program[4] == -99) {
									ev3.target.arrived = false;
								}

								ev3.target.spriteKind = (byte) ev3.program[7];
								ev3.target.flashTicks = (byte) ev3.program[8];
							} else {
								ev3.finished = true;
							}

							ev3.count = ev3.program[5];
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}

					if (!skipAnim && !finished) {
						EventScript ev4 = this;
						if (ev4.count > 0) {
							if (ev4.program[4] == -99) {
								if (ev4.target.arrived) {
									ev4.target.arrived = false;
								} else {
									ev4.target.arrived = true;
								}

								--ev4.count;
							} else if (ev4.target.isBusy()) {
								--ev4.count;
							}
						}

						EventScript ev = this;
						if (ev.count == 0) {
							if (ev.program[4] == -99) {
								ev.target.arrived = true;
							} else {
								ev.target.setAction((byte) ev.program[6]);
								ev.target.updateFrame();
							}

							ev.finished = true;
						}
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				if (needsInit) {
					needsInit = false;
					EventScript ev5 = this;
					this.target = Game.findActor(ev5.program[2], ev5.program[3]);
					EventScript ev = this;
					if (ev.target != null) {
						if (ev.program[4] == -101) {
							if (EventScript.bianshenData == null) {
								EventScript.bianshenData = CartoonData.load("/bianshen.ct");
								EventScript.bianshenImage = CartoonData.loadAtlas(EventScript.bianshenData, "/bianshen.mpng", 0);
							}

							Hero.sharedBuffer.frameSet = EventScript.bianshenData;
							Hero.sharedBuffer.images = EventScript.bianshenImage;
							ev.target.timers[Walker.STATE_KEY] = 0;
							ev.target.timers[0] = 0;
							ev.target.timers[Walker.STATE_WALK] = 0;
							ev.target.timers[Walker.STATE_RUN] = 0;
							ev.target.stepCount -= 150;
							ev.target.hasKey = false;
							ev.target.keyLocked = false;
							ev.target.arrived = false;
							Hero.sharedBuffer.setSequence((short) 1);
						} else if (ev.program[4] == -100) {
							if (EventScript.bianshenData == null) {
								EventScript.bianshenData = CartoonData.load("/bianshen.ct");
								EventScript.bianshenImage = CartoonData.loadAtlas(EventScript.bianshenData, "/bianshen.mpng", 0);
							}

							Hero.sharedBuffer.frameSet = EventScript.bianshenData;
							Hero.sharedBuffer.images = EventScript.bianshenImage;
							ev.target.arrived = false;
							ev.target.timers[Walker.STATE_KEY] = -1;
							ev.target.timers[0] = -1;
							ev.target.timers[Walker.STATE_WALK] = -1;
							ev.target.timers[Walker.STATE_RUN] = -1;
							ev.target.stepCount += 150;
							ev.target.hasKey = true;
							ev.target.keyLocked = true;
							Hero.sharedBuffer.setSequence((short) 0);
						} else if (ev.program[4] == -99) {
							ev.target.arrived = false;
							ev.finished = true;
						} else if (ev.program[4] == 99) {
							ev.target.arrived = true;
							ev.finished = true;
						} else {
							ev.target.setAction((byte) ev.program[4]);
							ev.target.updateFrame();
						}
					}
				}

				Graphics gt = Game.instance.graphics;
				EventScript ev6 = this;
				gt.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				switch (ev6.program[4]) {
				case -101:
				case -100:
					Hero.sharedBuffer.drawFlipped(gt, ev6.target.pixelX - TileMap.cameraX,
							ev6.target.pixelY - TileMap.cameraY, false, false);
					break;
				}

				switch (ev6.program[4]) {
				case -101:
					if (Hero.sharedBuffer.finished) {
						ev6.target.hasKey = false;
						ev6.target.keyLocked = false;
						ev6.target.arrived = true;
						ev6.target.setSpeed((short) 0);
						ev6.target.updateFrame();
						break;
					}
					break dispatch;
				case -100:
					if (Hero.sharedBuffer.finished) {
						ev6.target.hasKey = true;
						ev6.target.keyLocked = true;
						ev6.target.arrived = true;
						ev6.target.setSpeed((short) 0);
						ev6.target.updateFrame();
						break;
					}
					break dispatch;
				}

				ev6.finished = true;
				break;
			case 4:
				if (needsInit) {
					needsInit = false;
					EventScript ev7 = this;
					int pixelX = 0;
					int pixelY = 0;
					switch (ev7.program[4]) {
					case 0:
						if (ev7.program[6] != -1) {
							pixelX = ev7.program[6] * 24 + 12;
							pixelY = ev7.program[5] * 24 + 12;
						} else {
							pixelX = Game.hero.tileCol * 24 + 12;
							pixelY = Game.hero.tileRow * 24 + 12;
						}
						break;
					case 1:
						pixelX = ev7.program[5];
						pixelY = ev7.program[6];
					}

					ev7.target = Game.findActor(ev7.program[2], ev7.program[3]);
					if (ev7.target != null) {
						ev7.points = ev7.target.findPath(pixelX, pixelY);
						ev7.target.pathIndex = 1;
						ev7.target.setAction((byte) 1);
						if (ev7.target.state == 1) {
							ev7.target.setAction((byte) 20);
						}

						ev7.target.updateFrame();
					}
				}

				if (!skipAnim) {
					EventScript ev = this;
					int pixelX2 = 0;
					int pixelY2 = 0;
					switch (ev.program[4]) {
					case 0:
						if (ev.program[6] != -1) {
							pixelX2 = ev.program[6] * 24 + 12;
							pixelY2 = ev.program[5] * 24 + 12;
						} else {
							pixelX2 = Game.hero.tileCol * 24 + 12;
							pixelY2 = Game.hero.tileRow * 24 + 12;
						}
						break;
					case 1:
						pixelX2 = ev.program[5];
						pixelY2 = ev.program[6];
					}

					boolean done = ev.target.stepAlongPath(ev.points, pixelX2, pixelY2);
					if (ev.program[7] == 1) {
						Game.instance.cursorX = ev.target.pixelX;
						Game.instance.cursorY = ev.target.pixelY;
						Game.instance.centerCamera();
					}

					if (done) {
						ev.target.setAction((byte) 0);
						ev.target.updateFrame();
						ev.finished = true;
					}
				}
				break;
			case 5:
				if (needsInit) {
					needsInit = false;
					EventScript ev8 = this;
					this.target = Game.findActor(ev8.program[2], ev8.program[3]);
					if (ev8.program[4] == -1) {
						ev8.target.setDirection((byte) ev8.program[5]);
					} else {
						Walker other = Game.findActor(ev8.program[4], ev8.program[5]);
						switch (other.getDirection()) {
						case 0:
							ev8.target.setDirection((byte) 2);
							break;
						case 1:
							ev8.target.setDirection((byte) 3);
							break;
						case 2:
							ev8.target.setDirection((byte) 0);
							break;
						case 3:
							ev8.target.setDirection((byte) 1);
						}
					}

					ev8.target.updateFrame();
				}

				EventScript ev9 = this;
				if (waitTicks > 0) {
					--ev9.waitTicks;
				} else {
					ev9.finished = true;
					if (!advanced) {
						ev9.waitTicks = -1;
					}
				}
				break;
			case 6:
				if (needsInit) {
					needsInit = false;
					EventScript ev10 = this;
					ev10.points = new int[1][2];
					switch (ev10.program[4]) {
					case 0:
						if (ev10.program[2] != -1) {
							ev10.points[0][0] = 24 * ev10.program[3] + 12;
							ev10.points[0][1] = 24 * ev10.program[2] + 12;
							break;
						}
					case 3:
						ev10.points[0][0] = Game.hero.pixelX;
						ev10.points[0][1] = Game.hero.pixelY;
						break;
					case 1:
						ev10.points[0][0] = ev10.program[2];
						ev10.points[0][1] = ev10.program[3];
						break;
					case 2:
						ev10.target = Game.findActor(ev10.program[2], ev10.program[3]);
						if (ev10.target != null) {
							ev10.points[0][0] = ev10.target.pixelX;
							ev10.points[0][1] = ev10.target.pixelY;
						}
					}

					// 将镜头从地图四角的区域拉回到可居中的位置
					int halfW = Game.screenWidth >> 1;
					int halfH = Game.screenHeight >> 1;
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
					EventScript ev11 = this;
					if (Game.instance.moveTowards(ev11.points[0][0], ev11.points[0][1], ev11.program[5])) {
						ev11.finished = true;
					}
				}
				break;
			case 7:
				if (needsInit) {
					needsInit = false;
					EventScript ev12 = this;
					ev12.points = new int[1][2];
					ev12.points[0][0] = TileMap.cameraX;
					ev12.points[0][1] = TileMap.cameraY;
					ev12.count = ev12.program[4];
				}

				if (!skipAnim) {
					EventScript ev13 = this;
					if (ev13.count > 0) {
						--ev13.count;
						TileMap.cameraX = ev13.points[0][0] + GameUtils.randomInt() % ev13.program[2];
						TileMap.cameraY = ev13.points[0][1] + GameUtils.randomInt() % ev13.program[3];
					}

					EventScript ev = this;
					if (ev.count == 0) {
						TileMap.cameraX = ev.points[0][0];
						TileMap.cameraY = ev.points[0][1];
						ev.finished = true;
					}
				}
				break;
			case 8:
				if (needsInit) {
					needsInit = false;
					EventScript ev14 = this;
					if (program[2] == 0) {
						if (ev14.program[3] != 0) {
							Game.instance.difficulty = 10;
						} else {
							Game.instance.difficulty = 0;
						}
					} else if (ev14.program[3] == 0) {
						Game.instance.difficulty = 10;
					} else {
						Game.instance.difficulty = 0;
					}
				}

				if (!skipAnim) {
					EventScript ev15 = this;
					if (ev15.program[3] == 0) {
						ev15.finished = true;
					} else if (ev15.program[2] == 0) {
						Game.instance.difficulty -= 4;
						if (Game.instance.difficulty <= 0) {
							Game.instance.difficulty = 0;
							ev15.finished = true;
						}
					} else {
						Game.instance.difficulty += 4;
						if (Game.instance.difficulty >= 10) {
							Game.instance.difficulty = 10;
							ev15.finished = true;
						}
					}
				}
				break;
			case 9:
				if (needsInit) {
					needsInit = false;
					EventScript ev16 = this;
					if (program[3] == -1) {
						ev16.mode = (byte) GameUtils.randomRangeSum(0, 5);
					} else {
						ev16.mode = (byte) ev16.program[3];
					}

					Game.instance.active = false;
					if (ev16.program[2] == 0) {
						ev16.count = 0;
						if (ev16.mode == 6) {
							Game.instance.values = new int[1600];

							for (int i = 0; i < Game.instance.values.length; ++i) {
								Game.instance.values[i] = -16777216;
							}
						}
					} else {
						switch (ev16.mode) {
						case 0:
							ev16.count = 16;
							break;
						case 1:
							ev16.count = 16;
							break;
						case 2:
							ev16.count = (short) (16 + Game.screenWidth / 16);
							break;
						case 3:
							ev16.count = 16;
							break;
						case 4:
							ev16.count = (short) (16 + Game.screenHeight / 16);
							break;
						case 5:
							ev16.count = 16;
							break;
						case 6:
							ev16.count = 0;
							Game.instance.values = new int[1600];
						}
					}
				}

				Graphics gp = Game.instance.graphics;
				EventScript ev17 = this;
				gp.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				gp.setColor(0);
				switch (ev17.mode) {
				case 0:
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						for (int j = 0; j < Game.screenWidth / 16; ++j) {
							gp.fillRect((j << 4) + ev17.count / 2, (i << 4) + ev17.count / 2, 16 - ev17.count,
									16 - ev17.count);
						}
					}
					break;
				case 1:
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						for (int j = 0; j < Game.screenWidth / 16; ++j) {
							gp.fillRect(j << 4, i << 4, 16 - ev17.count, 16 - ev17.count);
						}
					}
					break;
				case 2:
					for (int i = 0; i < Game.screenWidth / 16; ++i) {
						gp.fillRect(i << 4, 0, 16 - ev17.count + Game.screenWidth / 16 - i, Game.screenHeight);
					}
					break;
				case 3:
					for (int i = 0; i < Game.screenWidth / 16; ++i) {
						gp.fillRect((i << 4) + ev17.count / 2, 0, 16 - ev17.count, Game.screenHeight);
					}
					break;
				case 4:
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						gp.fillRect(0, i << 4, Game.screenWidth, 16 - ev17.count + Game.screenHeight / 16 - i);
					}
					break;
				case 5:
					for (int i = 0; i < Game.screenHeight / 16; ++i) {
						gp.fillRect(0, (i << 4) + ev17.count / 2, Game.screenWidth, 16 - ev17.count);
					}
					break;
				case 6:
					for (int i = 0; i < 8; ++i) {
						for (int j = 0; j < 6; ++j) {
							gp.drawRGB(Game.instance.values, 0, 40, j * 40, i * 40, 40, 40, true);
						}
					}
				}

				if (skipAnim) {
					break;
				}

				EventScript ev18 = this;
				if (ev18.mode == 6) {
					ev18.count++;
					if (ev18.program[2] == 0) {
						for (int j = 0; j < Game.instance.values.length; ++j) {
							switch (ev18.count) {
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

						if (ev18.count > 10) {
							Game.instance.values = null;
							ev18.finished = true;
							Game.instance.active = false;
						}
					} else {
						for (int j = 0; j < Game.instance.values.length; ++j) {
							switch (ev18.count) {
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

						if (ev18.count > 10) {
							Game.instance.values = null;
							ev18.finished = true;
							Game.instance.active = true;
						}
					}
					break;
				}

				EventScript ev19 = this;
				if (ev19.program[2] == 0) {
					switch (ev19.mode) {
					case 0:
					case 1:
					case 3:
					case 5:
						ev19.count++;
						if (ev19.count > 16) {
							ev19.count = 16;
							ev19.finished = true;
							Game.instance.active = false;
						}
						break;
					case 2:
						ev19.count++;
						if (ev19.count > 16 + Game.screenWidth / 16) {
							ev19.count = (short) (16 + Game.screenWidth / 16);
							ev19.finished = true;
							Game.instance.active = false;
						}
						break;
					case 4:
						ev19.count++;
						if (ev19.count > 16 + Game.screenHeight / 16) {
							ev19.count = (short) (16 + Game.screenHeight / 16);
							ev19.finished = true;
							Game.instance.active = false;
						}
					}
				} else {
					ev19.count--;
					if (ev19.count < 0) {
						ev19.count = 0;
						ev19.finished = true;
						Game.instance.active = true;
					}
				}
				break;
			case 10:
				if (needsInit) {
					needsInit = false;
					EventScript ev20 = this;
					this.target = Game.findActor(ev20.program[2], ev20.program[3]);
					if (ev20.target != null) {
						if (ev20.target.state < 3 && ev20.target.state >= 0) {
							ev20.target.arrived = true;
						}

						if (ev20.program[4] != -1) {
							ev20.target.setTile(ev20.program[4], ev20.program[5]);
						} else {
							ev20.target.setTile(Game.hero.tileRow, Game.hero.tileCol);
						}

						ev20.target.setDirection((byte) ev20.program[6]);
						ev20.target.updateFrame();
						if (ev20.program[7] == 1) {
							Game.instance.cursorX = ev20.target.pixelX;
							Game.instance.cursorY = ev20.target.pixelY;
							Game.instance.centerCamera();
						}
					}

					ev20.finished = true;
				}
				break;
			case 11:
				if (needsInit) {
					needsInit = false;
					EventScript ev21 = this;
					Game.instance.grid[ev21.program[2]][10] = 30;
					ev21.finished = true;
				}
				break;
			case 12:
				if (needsInit) {
					needsInit = false;
					EventScript ev21 = this;
					boolean found = false;
					for (int j = Game.instance.objects.length - 1; j >= 0; --j) {
						if (Game.instance.objects[j].state == ev21.program[2]
								&& Game.instance.objects[j].lastState == ev21.program[3]) {
							ev21.selected = (byte) j;
							ev21.finished = Game.instance.objects[j].handleInput(ev21.program[4], ev21.program[5]);
							found = true;
							break;
						}
					}
					if (!found) {
						PlayerSprite.setFlag(ev21.program[2], ev21.program[3], ev21.program[5]);
						ev21.finished = true;
					}
				}

				if (!skipAnim) {
					EventScript ev22 = this;
					if (!ev22.finished) {
						byte tempAction = Game.instance.objects[ev22.selected].action;
						Game.instance.objects[ev22.selected].updateCase();
						if (tempAction != Game.instance.objects[ev22.selected].action) {
							ev22.finished = true;
						}
					}
				}
				break;
			case 13:
				if (needsInit) {
					needsInit = false;
					EventScript ev21 = this;
					for (int j = Game.instance.objects.length - 1; j >= 0; --j) {
						if (Game.instance.objects[j].state == ev21.program[2]
								&& Game.instance.objects[j].lastState == ev21.program[3]) {
							Game.instance.objects[j].walkFrame = 30;
							break;
						}
					}
					ev21.finished = true;
				}
				break;
			case 14:
				if (needsInit && !skipAnim) {
					needsInit = false;
					EventScript ev23 = this;
					Game.pendingValue = program[2];
					if (ev23.program[2] == 20 && Game.instance.flags[0] == 29 && Hero.defaultPair[0] >= 3) {
						Game.pendingValue = 12;
					}

					Game.hero.pixelX = ev23.program[4] * 24 + 12;
					Game.hero.pixelY = ev23.program[3] * 24 + 12;
					Game.hero.syncTileFromPixels();
					Game.hero.setAction((byte) 0);
					Game.hero.setDirection((byte) ev23.program[5]);
					Game.hero.updateFrame();
					Game.loadStep = 0;
					Game.setState((byte) 9);
					ev23.finished = true;
				}
				break;
			case 15:
				if (needsInit) {
					needsInit = false;
					EventScript ev24 = this;
					caption = "获得物品";
					ev24.lines = new String[4];
					ev24.points = new int[1][4];

					for (int j = 0; j < 4; ++j) {
						ev24.lines[j] = "";
						ev24.points[0][j] = 0;
					}

					if (ev24.program[2] != 0) {
						int count = Game.instance.objects.length - 1;

						while (true) {
							if (count < 0) {
								break;
							}

							if (Game.instance.objects[count].state == ev24.program[3]
									&& Game.instance.objects[count].lastState == ev24.program[4]) {
								Game.instance.objects[count].action = 1;
								PlayerSprite.setFlag(ev24.program[3], ev24.program[4], 1);
								if (Game.instance.objects[count].stateData[4] == 0) {
									ev24.points[0][0] = Game.instance.objects[count].stateData[5];
									ev24.lines[0] = GameData.getInstance()
											.getNamesByKey(Game.instance.objects[count].stateData[5])[0];
									GameData.getInstance().addCount((short) ev24.points[0][0], (short) 1);
								} else {
									ev24.points[0][0] = Game.instance.objects[count].stateData[5];
									ev24.lines[0] = "金钱";
									GameData.gold += ev24.points[0][0];
								}

								if (Game.instance.objects[count].state == 5) {
									for (int slot = 1; slot < 3; ++slot) {
										if (Game.instance.objects[count].stateData[slot + 5] > 0) {
											ev24.points[0][slot] = Game.instance.objects[count].stateData[slot + 5];
											ev24.lines[slot] = GameData.getInstance()
													.getNamesByKey(Game.instance.objects[count].stateData[slot + 5])[0];
											GameData.getInstance().addCount((short) ev24.points[0][slot], (short) 1);
										}
									}
								}
								break;
							}
							--count;
						}
					} else {
						if (ev24.program[3] == 0) {
							ev24.points[0][0] = ev24.program[4];
							ev24.lines[0] = GameData.getInstance().getNamesByKey(ev24.program[4])[0];
							GameData.getInstance().addCount((short) ev24.points[0][0], (short) 1);
						} else {
							ev24.points[0][0] = ev24.program[4];
							ev24.lines[0] = "金钱";
							GameData.gold += ev24.points[0][0];
						}

						for (int j = 1; j < 4; ++j) {
							if (ev24.program[j + 4] > 0) {
								ev24.points[0][j] = ev24.program[j + 4];
								ev24.lines[j] = GameData.getInstance().getNamesByKey(ev24.program[j + 4])[0];
								GameData.getInstance().addCount((short) ev24.points[0][j], (short) 1);
							}
						}
					}
				}

				Game.instance.dialog.drawItemLossList(this, Game.instance.graphics);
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
					EventScript ev25 = this;
					if (GameData.gold - ev25.program[3] >= 0) {
						GameData.gold -= ev25.program[3];

						for (short hp = 0; hp < Game.players.length; ++hp) {
							Game.players[hp].refreshStats();
						}

						ev25.revealed = 24;
					} else {
						ev25.revealed = 0;
						Game.instance.getScript().seek(ev25.program[2]);
						ev25.finished = true;
					}
				}

				Graphics gs = Game.instance.graphics;
				EventScript ev25 = this;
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

				if (ev25.revealed > 0 && --ev25.revealed == 0) {
					Game.instance.getScript().skipToMarker();
					ev25.finished = true;
				}
				break;
			case 17:
				if (needsInit) {
					needsInit = false;
					EventScript ev26 = this;
					switch (program[2]) {
					case 0:
						Game.instance.cursorX = ev26.program[3];
						Game.instance.cursorY = ev26.program[4];
						Game.instance.centerCamera();
						break;
					case 1:
						Game.instance.cursorX = ev26.program[4] * 24 + 12;
						Game.instance.cursorY = ev26.program[3] * 24 + 12;
						Game.instance.centerCamera();
					}
					ev26.finished = true;
				}
				break;
			case 18:
				if (needsInit) {
					needsInit = false;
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
					EventScript ev29 = this;
					Game.pendingValue = program[2];
					ev29.finished = true;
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
