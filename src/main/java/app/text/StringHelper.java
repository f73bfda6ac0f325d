/*
 * Static helpers that build strings and StringBuilders by plain concatenation, plus one affine
 * scaling formula, an int mix passed to NTLMEngineImpl.h, and a debug log of a fragment. The
 * methods share no state. Those taking a StringBuilder append to the caller's builder, so it keeps
 * the added text after the call.
 */
package app.text;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.http.impl.auth.NTLMEngineImpl;

@SuppressWarnings("unused")
public class StringHelper {
    /**
     * Shifts value by inMin, scales it, then adds delta; for value 5, inMin 1, scale 2 and delta 3
     * the result is (5 - 1) * 2 + 3 = 11.
     */
    public static float scaleAndOffset(float value, float inMin, float scale, float delta) {
        return (value - inMin) * scale + delta;
    }
    public static int hashInRange(int a, int b, int c, int seed) {
        // The three ints are summed first, so the sum wraps on int overflow before it reaches h.
        return NTLMEngineImpl.h(a + b + c, seed);
    }
    public static StringBuilder concatWithInt(String prefix, int number, String suffix) {
        return new StringBuilder()
                .append(prefix).append(number).append(suffix);
    }
    public static StringBuilder joinStrings(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }
    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
    }
    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder builder) {
        // exceptionLabel() is package-private: the same label through public members.
        builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:"
                + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return builder.toString();
    }
    public static String concatInt(String text, int num) {
        // Java concatenation turns a null text into "null"; for "id" and 7 the result is "id7".
        return text + num;
    }
    public static String concatLong(String text, long id) {
        return text + id;
    }
    public static String concatFragment(String label, Fragment fragment, String suffix) {
        return label + fragment + suffix;
    }
    public static String concatPair(String code, String details) {
        return code + details;
    }
    public static String concatThree(String left, String middle, String right) {
        return left + middle + right;
    }
    /**
     * Appends to the given builder in place, so a later use of the same builder still holds this
     * text.
     */
    public static String appendIntAndString(StringBuilder builder, int msgNo, String suffix) {
        builder.append(msgNo);
        builder.append(suffix);
        return builder.toString();
    }
    public static StringBuilder newBuilder(String head) {
        return new StringBuilder().append(head);
    }
}
