/*
 * Ayah counts of the 114 surahs (Hafs counting, 6236 in all) and the standard juz boundaries.
 * count, range and juz answer with {surah, ayah} pairs and throw a user-facing
 * IllegalArgumentException for anything outside the mushaf.
 */
package com.valvotia.app;

import java.util.ArrayList;
import java.util.List;

final class QuranBounds {
    private static final int[] AYAHS = {
        7, 286, 200, 176, 120, 165, 206, 75, 129, 109, 123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
        112, 78, 118, 64, 77, 227, 93, 88, 69, 60, 34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
        54, 53, 89, 59, 37, 35, 38, 29, 18, 45, 60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
        14, 11, 11, 18, 12, 12, 30, 52, 52, 44, 28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
        29, 19, 36, 25, 22, 17, 19, 26, 30, 20, 15, 21, 11, 8, 8, 19, 5, 8, 8, 11,
        11, 8, 3, 9, 5, 4, 7, 3, 6, 3, 5, 4, 5, 6};
    /**
     * First {surah, ayah} of each juz; a juz ends just before the next one starts, and juz 30 ends
     * with the last ayah of surah 114.
     */
    private static final int[][] JUZ_STARTS = {
        {1, 1}, {2, 142}, {2, 253}, {3, 93}, {4, 24}, {4, 148}, {5, 82}, {6, 111}, {7, 88}, {8, 41},
        {9, 93}, {11, 6}, {12, 53}, {15, 1}, {17, 1}, {18, 75}, {21, 1}, {23, 1}, {25, 21}, {27, 56},
        {29, 46}, {33, 31}, {36, 28}, {39, 32}, {41, 47}, {46, 1}, {51, 31}, {58, 1}, {67, 1}, {78, 1}};

    private QuranBounds() { }

    static int count(int surah) {
        if (surah < 1 || surah > 114) throw new IllegalArgumentException("Choose a surah from 1 to 114.");
        return AYAHS[surah - 1];
    }

    static List<int[]> range(int surah, int from, int to) {
        int count = count(surah);
        if (from < 1 || from > to || to > count) throw new IllegalArgumentException("Choose ayahs from 1 to " + count + ".");
        List<int[]> out = new ArrayList<>();
        for (int ayah = from; ayah <= to; ayah++) out.add(new int[] {surah, ayah});
        return out;
    }

    static List<int[]> juz(int number) {
        if (number < 1 || number > 30) throw new IllegalArgumentException("Choose a juz from 1 to 30.");
        int[] start = JUZ_STARTS[number - 1];
        int[] end = number == 30 ? new int[] {115, 1} : JUZ_STARTS[number];
        List<int[]> out = new ArrayList<>();
        for (int surah = start[0], ayah = start[1]; surah < end[0] || (surah == end[0] && ayah < end[1]); ) {
            out.add(new int[] {surah, ayah});
            if (++ayah > AYAHS[surah - 1]) { surah++; ayah = 1; }
        }
        return out;
    }
}
