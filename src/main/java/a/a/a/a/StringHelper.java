/*
 * Static helpers that build strings by concatenation or StringBuilder appends, apply a function to
 * one character of a CharSequence, and store a new empty ArrayList in a map under a key. None of
 * the methods keeps state between calls.
 */
package a.a.a.a;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerViewExceptionLabel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public class StringHelper {

    /**
     * charAt throws IndexOutOfBoundsException unless 0 <= index < length, and the char is boxed to
     * a Character before the function receives it.
     */
    public static Object applyCharAt(CharSequence receiver, int index, Function1 method) {
        return method.invoke(receiver.charAt(index));
    }

    /**
     * The caller's builder is changed in place and keeps the label afterwards. The returned string
     * is its whole contents, including anything appended earlier.
     */
    public static String appendExceptionLabel(RecyclerView receiver, StringBuilder builder) {
        builder.append(RecyclerViewExceptionLabel.of(receiver));
        return builder.toString();
    }

    /**
     * Plain Java concatenation, so a null prefix becomes "null". For example, ("id", 7) gives
     * "id7".
     */
    public static String concatWithNumber(String prefix, int value) {
        return prefix + value;
    }

    public static String concatWithNumberAndSuffix(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * The fragment is turned into text through its toString, and a null fragment gives "null".
     */
    public static String concatWithFragment(String prefix, Fragment f, String suffix) {
        return prefix + f + suffix;
    }

    public static String concatThree(String s1, String s2, String s3) {
        return s1 + s2 + s3;
    }

    public static String appendTwo(StringBuilder builder, String s1, String s2) {
        builder.append(s1);
        builder.append(s2);
        return builder.toString();
    }

    public static StringBuilder newBuilderWith(String s) {
        return new StringBuilder().append(s);
    }

    /**
     * put replaces any list already stored under the key. The returned list is the one the map
     * holds, so filling it fills the map's entry. A replaced key keeps its original position in
     * the LinkedHashMap order.
     */
    public static ArrayList putNewListInLinkedMap(LinkedHashMap receiver, Object key) {
        ArrayList answer = new ArrayList();
        receiver.put(key, answer);
        return answer;
    }

    public static ArrayList putNewListInMap(Map receiver, Object key) {
        ArrayList answer = new ArrayList();
        receiver.put(key, answer);
        return answer;
    }

    public static void concatDiscard(String s1, String s2) {
        String answer = s1 + s2;
    }

    public static String concatStrings(String s1, String s2) {
        return s1 + s2;
    }

    /**
     * Returns the builder rather than a String so the caller can keep appending.
     */
    public static StringBuilder buildWithNumberAndSuffix(String s1, int value, String s2) {
        return new StringBuilder().append(s1).append(value).append(s2);
    }

}
