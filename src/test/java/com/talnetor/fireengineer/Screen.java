package com.talnetor.fireengineer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnetor.fireengineer.common.StackLayout;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** What the user sees and does: the top page of the stack and the open dialogs. */
public final class Screen {
    private Screen() {
    }

    /**
     * Runs the main looper for about this many ms of app time, in small steps so that the app's
     * own frame timings hold, while its worker threads run.
     */
    public static void settle(long ms) {
        // Steps of 2 ms, so an odd ms rounds up (5 gives 3 steps, 6 ms of looper time), and 0 runs
        // nothing.
        for (long t = 0; t < ms; t += 2) step();
    }

    private static void step() {
        // Only looper time moves here. The 1 ms real sleep lets worker threads make progress and
        // post their results before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        sleep(1);
    }

    /** Runs the looper until the condition holds, or fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, so slow worker threads count against
        // it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen: " + text(current));
            step();
        }
        // After the condition holds, further frames run so that follow-up work posted alongside it
        // can finish.
        settle(300);
    }

    public static void waitForText(String text) {
        waitFor("'" + text + "'", () -> text(current).contains(text));
    }

    static Activity current;

    public static void use(Activity activity) {
        current = activity;
    }

    /** The open dialogs (newest first), then the top page. */
    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // ShadowDialog keeps every dialog ever shown, so dismissed ones are skipped. The reverse
        // walk puts the newest first, and the contains check drops a repeated decor view.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View decor = dialogs.get(i).getWindow().getDecorView();
            if (dialogs.get(i).isShowing() && !roots.contains(decor)) roots.add(decor);
        }
        View top = top();
        if (top != null) roots.add(top);
        return roots;
    }

    /** The page on top of the stack. */
    public static View top() {
        // use() must have set current before this, or this throws.
        StackLayout stack = current.findViewById(R.id._stack_layout);
        // The last child is taken as the top page.
        return stack == null || stack.getChildCount() == 0 ? null : stack.getChildAt(stack.getChildCount() - 1);
    }

    public static String text(Activity activity) {
        if (activity == null) return "";
        StringBuilder builder = new StringBuilder();
        for (View root : roots()) builder.append(textOf(root));
        return builder.toString();
    }

    public static String text() {
        return text(current);
    }

    /** The texts of the visible views under this one, a line each. */
    public static String textOf(View view) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder builder = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) builder.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }

    /** The first visible view showing this text, dialogs first. */
    public static View find(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text exactly, not a substring.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing this text (or its nearest clickable parent), then lets the app run. */
    public static void tap(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("no '" + text + "' on screen: " + text());
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(400);
    }

    public static void tap(View view) {
        view.performClick();
        settle(400);
    }

    /** A view of the top page or an open dialog by id. */
    public static <T extends View> T view(int id) {
        for (View root : roots()) {
            View found = root.findViewById(id);
            // Unchecked cast: a wrong T fails at the caller, not here.
            if (found != null) return (T) found;
        }
        throw new AssertionError("no view " + id + " on screen");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
