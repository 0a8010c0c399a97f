/*
 * Moves TimeDotsProgressBar's highlighted dot one step back and forth between the ends, then
 * redraws the bar and reposts its animationRunnable after 300 ms, so the loop keeps running.
 */
package timer.lock.ui;

class DotsAnimator implements Runnable {
    final   TimeDotsProgressBar bar;
    DotsAnimator(TimeDotsProgressBar bar){
        this.bar=bar;
    }
    @Override
    public void run()
    {
        // Example with dotCount 4: 0,1,2,3, then 4 overflows to 2 with step -1, and -1 later
        // becomes 1 with step +1.
        bar.activeDot = bar.activeDot + bar.dotStep;
        if (bar.activeDot < 0) {
            bar.activeDot = 1;
            bar.dotStep =1;
        }
        else if (bar.activeDot > bar.dotCount - 1)
        {
            if (bar.dotCount - 2 >= 0) {
                bar.activeDot = bar.dotCount - 2;
                bar.dotStep = -1;
            }
            else
            {
                bar.activeDot = 0;
                bar.dotStep = 1;
            }
        }
        bar.invalidate();
        bar.handler.postDelayed(bar.animationRunnable, 300);
    }

}
