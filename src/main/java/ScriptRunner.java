/**
 * Walks a table of script rows, turning each row into a Task and adding it to
 * MainCanvas.instance.messageQueue. A row whose first value is 0 is queued and passed at once. Any
 * other row is queued and sets waiting, which halts run until advance, setPos or skipToEnd clears
 * it. A row starting with -100 ends the script. The following row then supplies, at column stage,
 * the value written to eventFlags[script[0][0]], and the event state is reset.
 */
public final class ScriptRunner
{
    public short[][] script;

    public String[] messages;

    public short pos;

    public byte stage;

    public boolean waiting;

    public ScriptRunner()
    {
        this.script = null;
        this.messages = null;
        this.pos = 0;
        this.stage = 0;
        this.waiting = false;
        this.reset();
    }

    public final void reset()
    {
        this.pos = 0;
        this.stage = 0;
        this.waiting = false;
    }

    public final void run()
    {
        // -100 marks the end of the script
        if (this.script[this.pos][0] == -100)
        {
            ++this.pos;
            // A negative first value in row 0 means the finished script sets no event flag.
            if (this.script[0][0] >= 0)
            {
                try
                {
                    MainCanvas.instance.eventFlags[this.script[0][0]] = this.script[this.pos][this.stage];
                }
                catch (RuntimeException re)
                {
                    re.printStackTrace();
                }
            }

            MainCanvas.instance.inEvent = false;
            MainCanvas.instance.eventIndex = 0;
            return;
        }

        // While a queued row is pending, each call returns without queuing more.
        if (this.waiting)
        {
            return;
        }

        while (!this.waiting)
        {
            Task task;
            if (this.script[this.pos][0] == -100)
            {
                break;
            }
            if (this.script[this.pos][0] < 0)
            {
                if (!this.waiting)
                {
                    this.waiting = true;
                    task = new Task();
                    task.load(this.script[this.pos]);
                    MainCanvas.instance.messageQueue.addElement(task);
                }
            }
            else if (this.script[this.pos][0] == 0)
            {
                task = new Task();
                task.load(this.script[this.pos]);
                MainCanvas.instance.messageQueue.addElement(task);
                this.advance();
            }
            else
            {
                if (this.waiting)
                {
                    continue;
                }

                this.waiting = true;
                task = new Task();
                task.load(this.script[this.pos]);
                MainCanvas.instance.messageQueue.addElement(task);
            }
        }
    }

    public final void advance()
    {
        ++this.pos;
        this.waiting = false;
    }

    /**
     * Always moves at least one row and then stops on the next -100 row, so the next run call
     * finishes the script.
     */
    public final void skipToEnd()
    {
        do
        {
            ++this.pos;
        }
        while (this.script[this.pos][0] != -100);
        this.waiting = false;
    }

    public final void setPos(short pos)
    {
        this.pos = pos;
        this.waiting = false;
    }

    public final String getMessage(short index)
    {
        return this.messages[index];
    }
}
