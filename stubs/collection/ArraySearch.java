// Stand-in: kotlin.collections.ArraysKt.binarySearch over the whole array.
package collection;

import kotlin.collections.ArraysKt;

public final class ArraySearch {
    private ArraySearch() {
    }

    public static <T> int binarySearch(T[] array, T element) {
        return ArraysKt.binarySearch(array, element, 0, array.length);
    }
}
