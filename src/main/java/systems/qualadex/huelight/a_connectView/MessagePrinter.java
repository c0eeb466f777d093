package systems.qualadex.huelight.a_connectView;

import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.List;

/**
 * Plays timed fade sequences on a TextView. Every delayed step goes through one Handler, so
 * stopAllMessages can cancel the steps still queued.
 */
public class MessagePrinter {

    /**
     * Bound to the Looper of the thread that creates the printer, so all posted steps run on that
     * thread.
     */
    Handler handler = new Handler();

    /**
     * Function to print multiple messages, hiding the last message, after it is shown for their predefined durations
     *
     * @param messageView The View to be animated on; The value is used as the text value for
     *                    all messages and later the animations are executed on this object
     * @param messages    The messages to be shown after each other
     * @param listener    A listener to be called, when all messages have been shown
     */
    public void startMultiMessage(TextView messageView,
                                  List<UserMessage> messages,
                                  MultiMessageFinishedListener listener) {
        // This is where the recursion ends. An empty list calls the listener at once without
        // touching the view.
        if (messages.size() > 0) {
            // Consumes the caller's list, so the list must be mutable and is empty once the
            // sequence finishes.
            UserMessage message = messages.remove(0);
            Animation in = message.getInAnimation();
            Animation out = message.getOutAnimation();

            //show given animation
            messageView.startAnimation(out);
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //left empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The text is cleared once the fade-out ends, so the slot stays empty during
                    // the gone pause.
                    messageView.setText(null);
                    Runnable showRunnable = () -> {
                        messageView.startAnimation(in);
                        in.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The text appears only when the fade-in starts, not during the
                                // gone pause.
                                messageView.setText(message.getText());
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The next round starts by fading this message out. With default
                                // durations each message takes 1500 + 500 + 2000 + 2000 = 6000 ms
                                // before the next one begins.
                                Runnable hideRunnable = () ->
                                        startMultiMessage(messageView, messages, listener);
                                handler.postDelayed(hideRunnable, message.getDurationShow());
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                                //left empty
                            }
                        });
                    };
                    // The gone pause starts after the fade-out ends, not when it starts.
                    handler.postDelayed(showRunnable, message.durationGone);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    //left empty
                }
            });
        } else {
            // The listener may be null, in which case the sequence just ends.
            if (listener != null) {
                listener.finished();
            }
        }
    }

    /**
     * Fades the message in, keeps it for the show duration of the message, fades it out and
     * clears the text when the out-animation ends
     *
     * @param messageView    The View to be animated on; The value is used as the text value for
     *                       the message and later the animations are executed on this object
     * @param message        the message to be shown
     * @see MessagePrinter#startMultiMessage(TextView, List, MultiMessageFinishedListener)
     */
    public void flashMessage(TextView messageView, UserMessage message) {
        // Cleared first so nothing is visible before the fade-in begins.
        messageView.setText(null);
        Animation in = message.getInAnimation();
        Animation out = message.getOutAnimation();

        //show given animation
        messageView.startAnimation(in);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                messageView.setText(message.getText());
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The text stays for the show duration after the fade-in. With defaults:
                // 2000 ms in, 2000 ms shown, 1500 ms out.
                Runnable showRunnable = () -> {
                    messageView.startAnimation(out);
                    out.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            //left empty
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Cleared, so the text does not come back once the fade-out ends.
                            messageView.setText(null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            //left empty
                        }
                    });
                };
                handler.postDelayed(showRunnable, message.getDurationShow());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //left empty
            }
        });
    }

    /**
     * Fades out the current text, keeps the view empty for the gone duration of the
     * message and then fades the message in, where it stays
     *
     * @param messageView the message-text view to display the message in
     * @param message     the message to be shown
     */
    public void showMessage(TextView messageView, UserMessage message) {
        Animation in = message.getInAnimation();
        Animation out = message.getOutAnimation();

        //show given animation
        messageView.startAnimation(out);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //left empty
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Unlike startMultiMessage, no step follows the fade-in, so the message stays on
                // screen.
                messageView.setText(null);
                Runnable showRunnable = () -> {
                    messageView.startAnimation(in);
                    in.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            messageView.setText(message.getText());
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            //left empty
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            //left empty
                        }
                    });
                };
                handler.postDelayed(showRunnable, message.getDurationGone());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                //left empty
            }
        });
    }

    /**
     * Removes only steps still waiting in the handler. An animation already running still fires
     * its end listener, which can post the next step. A stopped multi-message sequence never calls
     * its listener.
     */
    public void stopAllMessages() {
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * A listener for messages to fire, when the showing (or the animation) of all messages finished
     */
    public interface MultiMessageFinishedListener {
        void finished();
    }

    /**
     * Each message owns one in and one out animation. Every printer call replaces their listeners,
     * so a message shown by two calls at once shares both animations.
     */
    public static class UserMessage {
        private static final float MIN_OPACITY = 0.0f;
        private static final float MAX_OPACITY = 1.0f;
        /**
         * All durations are in milliseconds, as used by Animation.setDuration and
         * Handler.postDelayed.
         */
        private final static long DEFAULT_IN_DURATION = 2000, DEFAULT_OUT_DURATION = 1500,
                DEFAULT_SHOW_DURATION = 2000, DEFAULT_GONE_DURATION = 500;

        private long durationShow;
        private long durationGone;
        private String text;
        private final Animation inAnimation = new AlphaAnimation(MIN_OPACITY, MAX_OPACITY);
        private final Animation outAnimation = new AlphaAnimation(MAX_OPACITY, MIN_OPACITY);

        /**
         * @param text             The message text to be shown
         * @param durationIn       The duration of the inAnimation
         * @param durationOut      The duration of the outAnimation
         * @param durationShow     The duration of how long the message will be shown
         *                         relative to the In-Animation-duration
         * @param durationGone     The duration the message-text slot will stay empty,
         *                         after executing the outAnimation
         */
        public UserMessage(String text,
                           long durationIn,
                           long durationOut,
                           long durationShow,
                           long durationGone) {
            this.text = text;

            inAnimation.setDuration(durationIn);
            outAnimation.setDuration(durationOut);

            // Measured from the end of the fade-in, not from its start.
            this.durationShow = durationShow;
            this.durationGone = durationGone;
        }

        /**
         * Uses the default durations for all animations and pauses
         *
         * @param text         The message text to be shown
         */
        public UserMessage(String text) {
            this(text, DEFAULT_IN_DURATION, DEFAULT_OUT_DURATION,
                    DEFAULT_SHOW_DURATION, DEFAULT_GONE_DURATION);
        }

        /**
         * Uses the default durations for all animations and pauses except the show duration
         *
         * @param text          The message text to be shown
         * @param durationShow  The duration of how long the message will be shown
         *                      relative to the In-Animation-duration
         */
        public UserMessage(String text, long durationShow) {
            this(text, DEFAULT_IN_DURATION, DEFAULT_OUT_DURATION,
                    durationShow, DEFAULT_GONE_DURATION);
        }

        public String getText() {
            return text;
        }

        public long getDurationShow() {
            return durationShow;
        }

        public long getDurationGone() {
            return durationGone;
        }

        public Animation getInAnimation() {
            return inAnimation;
        }

        public Animation getOutAnimation() {
            return outAnimation;
        }

    }
}
