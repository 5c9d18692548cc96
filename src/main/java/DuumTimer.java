/**
 * Background thread that ticks the canvas forever: each pass sleeps, advances phase, calls Press
 * and repaints.
 */
class DuumTimer extends Thread
{
	DuumCanvas c;
	
	DuumTimer (DuumCanvas c)
	{
		this.c=c;
	}
	
	public void run()
	{
		try
		{
			while (true)
			{
				sleep(150);
				
				// In state 6 the extra 200 ms makes each tick 350 ms instead of 150 ms.
				if (c.state==6)
					sleep(200);
				if (c.state==1  &&  c.waitfire>0)
					c.waitfire--;
				
				c.phase++;
				c.Press();
				c.repaint();
			}
		}
		catch (Exception e) {
		}
	}
}
