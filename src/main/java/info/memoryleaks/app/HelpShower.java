/*
 * Runs a guided tour of showcase overlays, showing queued help targets one at a time in the order
 * they were added. start() shows the first overlay. This object listens to every overlay, and each
 * hide callback shows the next target. The shared nextTarget index moves forward each time an
 * overlay is built, and the last overlay's button reads OK instead of Next.
 */
package info.memoryleaks.app;

import android.app.Activity;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import java.util.LinkedList;
import java.util.List;

public class HelpShower implements OnShowcaseEventListener {

    public static class HelpTarget {
        public HelpTarget(Activity act, Target t, String title, String text)
        {
            this.activity = act;
            this.target = t;
            this.title = title;
            this.text = text;
        }
        public final Activity activity;
        public final Target target;
        public final String title;
        public final String text;
    }

    private final List<HelpTarget> targets;
    /**
     * Never reset, so calling start() again after the tour ends shows nothing unless more targets
     * were added.
     */
    private int nextTarget;

    public HelpShower()
    {
        this.targets = new LinkedList<HelpTarget>();
        nextTarget = 0;
    }

    public void addHelpTarget(Activity activity, Target t, String title, String text)
    {
        addHelpTarget(new HelpTarget(activity, t, title, text));
    }
    public void addHelpTarget(HelpTarget t)
    {
        targets.add(t);
    }
    /**
     * With no targets nothing is shown.
     */
    public void start()
    {
        showNextTarget();
    }

    private void showNextTarget()
    {
        if(nextTarget < targets.size())
        {
            final HelpTarget target = targets.get(nextTarget);
            ShowcaseView sv = new ShowcaseView.Builder(target.activity)
                    .setTarget(target.target)
                    .setContentTitle(target.title)
                    .setContentText(target.text)
                    .build();
            // The index is incremented before the button text is chosen, so the check asks whether
            // any target remains after this one. With 2 targets, the first overlay leaves the
            // index at 1 (less than 2) and gets Next; the second leaves it at 2 and gets OK.
            nextTarget++;
            if(nextTarget < targets.size()) {
                sv.setButtonText(target.activity.getResources().getString(R.string.button_next));
            }
            else
            {
                sv.setButtonText(target.activity.getResources().getString(R.string.ok));
            }
            // Without this listener the hide callback would not fire here and the tour would stop
            // after the first overlay.
            sv.setOnShowcaseEventListener(this);
        }
    }

    /**
     * After the last target, showNextTarget finds the index at the end of the list and does
     * nothing, which ends the chain.
     */
    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        showNextTarget();
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }
}
