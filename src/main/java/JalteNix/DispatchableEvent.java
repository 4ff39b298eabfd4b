/*
 * An AWT event with a throwaway source and id 0, whose dispatch, run by the event queue, does
 * nothing.
 */
package JalteNix;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

public class DispatchableEvent extends AWTEvent implements ActiveEvent
{

	public DispatchableEvent()
	{
        super(new Object(), 0);
	}

	@Override
    public void dispatch()
	{
	}
}
