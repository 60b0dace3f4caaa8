/**
 * Walks a cursor over script rows and a string list: position names the current row, every move
 * through advance, skipToMarker or seek clears finished, and setMode leaves it. skipToMarker
 * always steps at least one row and stops where column 0 is -100, so such a row must lie ahead.
 */
public final class ItemTable {

    // 加载的脚本数据
    public short[][] script = null;

    // 字符串表
    public String[] strings = null;

    // 当前行位置
    public short position = 0;

    // 模式
    public byte mode = 0;

    // 状态标志，移动位置时清除
    public boolean finished = false;

    // 构造函数
    public ItemTable() {
        reset();
    }

    // 重置状态
    public final void reset() {
        position = 0;
        mode = 0;
        finished = false;
    }

    // 前进一行
    public final void advance() {
        position++;
        finished = false;
    }

    // 前进到下一个首列为-100的行
    public final void skipToMarker() {
        do {
            position++;
        } while (script[position][0] != -100);

        finished = false;
    }

    // 设置当前位置
    public final void seek(short ptr) {
        position = ptr;
        finished = false;
    }

    // 设置模式
    public final void setMode(byte newMode) {
        mode = newMode;
    }

    // 按索引获取字符串
    public final String getString(short id) {
        return strings[id];
    }
}
