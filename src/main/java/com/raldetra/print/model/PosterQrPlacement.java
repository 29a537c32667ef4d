/*
 * Analyses ARGB pixel arrays to help place a QR code on a poster. It looks only at the RGB
 * channels and ignores alpha. contentCenter scans one row for its longest near-white run.
 * whiteFrame flood-fills a half-resolution grid to find the largest block that is near-white,
 * close to square and mostly filled. Neither method keeps any state.
 */
package com.raldetra.print.model;

public final class PosterQrPlacement {
    private PosterQrPlacement() { }

    /**
     * Returns the center of the longest near-white run between 28% and 75% of
     * the row, as a fraction of the row length, or 0.51 when no run reaches 20%
     * of the row.
     */
    public static float contentCenter(int[] centralRow) {
        float fallback = 0.51f;
        int bestCenter = Math.round(centralRow.length * fallback);
        // For a 1000-pixel row, the scan covers indices 280 to 750.
        int start = Math.round(centralRow.length * 0.28f);
        int end = Math.round(centralRow.length * 0.75f);
        int runStart = -1;
        int bestLength = 0;
        for (int x = start; x <= end; x++) {
            // At x == end a black value stands in for the pixel, so a run reaching the end is
            // still closed and measured. Index end itself is never read.
            int color = x < end ? centralRow[x] : 0;
            // The blue limit is looser than red and green, so cream or warm whites also count.
            boolean white = ((color >> 16) & 0xff) >= 245
                    && ((color >> 8) & 0xff) >= 242
                    && (color & 0xff) >= 225;
            if (white && runStart < 0) {
                runStart = x;
            } else if (!white && runStart >= 0) {
                int length = x - runStart;
                if (length > bestLength) {
                    // Only a strictly longer run wins, so the first of two equal runs is kept. For
                    // example, white from 300 up to a first dark pixel at 700 has length 400 and
                    // center 500, which gives 0.5 for a 1000-pixel row because 400 reaches the 200
                    // minimum.
                    bestCenter = (runStart + x) / 2;
                    bestLength = length;
                }
                runStart = -1;
            }
        }
        return bestLength >= centralRow.length * 0.20f
                ? (float) bestCenter / centralRow.length : fallback;
    }

    /**
     * Finds the largest near-square, mostly filled near-white region on a
     * half-resolution grid and returns its bounds as {left, top, right, bottom},
     * or null when none qualifies.
     */
    public static int[] whiteFrame(int[] pixels, int width, int height) {
        // Images smaller than 10 by 10, or whose array length does not match the size, are
        // rejected.
        if (width < 10 || height < 10 || pixels.length != width * height) {
            return null;
        }
        // Each cell samples every second pixel, and rounding up keeps the last column or row when
        // the size is odd.
        int cellWidth = (width + 1) / 2;
        int cellHeight = (height + 1) / 2;
        boolean[] white = new boolean[cellWidth * cellHeight];
        for (int y = 0; y < cellHeight; y++) {
            for (int x = 0; x < cellWidth; x++) {
                int color = pixels[Math.min(y * 2, height - 1) * width
                        + Math.min(x * 2, width - 1)];
                int red = (color >> 16) & 0xff;
                int green = (color >> 8) & 0xff;
                int blue = color & 0xff;
                // A near-white cell needs every channel at 240 or more and at most 16 between the
                // highest and lowest channel, so tinted light colors are excluded.
                white[y * cellWidth + x] = Math.min(red, Math.min(green, blue)) >= 240
                        && Math.max(red, Math.max(green, blue)) - Math.min(red, Math.min(green, blue)) <= 16;
            }
        }
        // Each cell is cleared when it is queued, so it enters the queue at most once and this
        // size is enough.
        int[] queue = new int[white.length];
        int[] best = null;
        int bestArea = 0;
        for (int index = 0; index < white.length; index++) {
            if (!white[index]) {
                continue;
            }
            int tail = 0;
            int minX = cellWidth;
            int minY = cellHeight;
            int maxX = 0;
            int maxY = 0;
            queue[tail++] = index;
            white[index] = false;
            // Breadth-first flood fill of the connected white cells
            for (int head = 0; head < tail; head++) {
                int current = queue[head];
                int x = current % cellWidth;
                int y = current / cellWidth;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                if (x > 0 && white[current - 1]) {
                    white[current - 1] = false;
                    queue[tail++] = current - 1;
                }
                if (x + 1 < cellWidth && white[current + 1]) {
                    white[current + 1] = false;
                    queue[tail++] = current + 1;
                }
                if (y > 0 && white[current - cellWidth]) {
                    white[current - cellWidth] = false;
                    queue[tail++] = current - cellWidth;
                }
                if (y + 1 < cellHeight && white[current + cellWidth]) {
                    white[current + cellWidth] = false;
                    queue[tail++] = current + cellWidth;
                }
            }
            int boxWidth = maxX - minX + 1;
            int boxHeight = maxY - minY + 1;
            float aspect = boxWidth / (float) boxHeight;
            // The box must have an aspect ratio from 0.8 to 1.2, a width of 30% to 85% of the grid
            // and a height of 30% to 95%. Its white cells, counted by tail, must fill at least 85%
            // of it. For example, a 40 by 45 box has aspect 0.889 and needs at least 1530 cells.
            if (aspect < 0.80f || aspect > 1.20f
                    || boxWidth < cellWidth * 0.30f || boxWidth > cellWidth * 0.85f
                    || boxHeight < cellHeight * 0.30f || boxHeight > cellHeight * 0.95f
                    || tail < boxWidth * boxHeight * 0.85f) {
                continue;
            }
            // The best region is the one with the most white cells, and on a tie the first found
            // in row order is kept.
            if (tail > bestArea) {
                bestArea = tail;
                // Grid bounds scale back to pixels, with the right and bottom edges exclusive and
                // clamped to the image. With width 11, maxX = 5 gives 12, which is cut to 11.
                best = new int[]{minX * 2, minY * 2,
                        Math.min(width, (maxX + 1) * 2), Math.min(height, (maxY + 1) * 2)};
            }
        }
        return best;
    }
}
