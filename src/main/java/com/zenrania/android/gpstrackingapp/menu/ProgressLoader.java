/*
 * Steps a ProgressBar up by 10 at random delays of 0 to 999 ms each until progress reaches 100,
 * then calls the Callback once.
 */
package com.zenrania.android.gpstrackingapp.menu;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Random;

public class ProgressLoader {
    private int progress;
    private Callback listener;
    private Random random = new Random();

    public ProgressLoader(Callback callback) {
        this.listener = callback;
    }

    private int randomDelay() {
        return random.nextInt(1000);
    }

    public void start(final ProgressBar bar) {
        // new Handler() binds to the calling thread's Looper, so start must run on a thread that
        // has one, such as the main thread.
        final Handler handler = new Handler();
        // Runnable autorrecursivo para simular a progressão de 0 a 100
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(View.VISIBLE);
                // progress is never reset. From 0 it takes ten ticks to reach 100, and a second
                // start on the same loader goes to 110 on its first tick and completes at once.
                progress += 10;
                bar.setProgress(progress);
                if (progress < 100) {
                    // agendar proximo passo
                    handler.postDelayed(this, randomDelay());
                } else { // terminou!
                    listener.onComplete();
                }
            }
        }, randomDelay());
    }

    public interface Callback {
        public void onComplete();
    }

}
