package app.welvetor.sound;

import android.view.View;
import android.widget.TextView;

import com.mitazo.welvetor.R;
import com.mitazo.welvetor.baby_act;

/**
 * Runs on the UI thread. It shows on the baby screen that the parent is talking (state 1) or hides
 * it again (state 0).
 */
public class BabyRadioTask implements Runnable {
    public final baby_act activity;
    public final int state;

    public BabyRadioTask(baby_act activity, int state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        TextView text = activity.findViewById(R.id.textRadio);
        if (text != null) {
            text.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
