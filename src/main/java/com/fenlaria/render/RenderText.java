/*
 * Fits text into a rectangle and draws it centred. Text is split on the "//" marker into forced
 * lines and then word-wrapped to the width; when a single word is too wide, resizeText shrinks the
 * paint and wrapping starts over at the new size, and shrinkText searches for a size at which the
 * wrapped lines also fit the height. Every step works by changing the text size of the caller's
 * Paint, so the paint leaves these calls with the chosen size, and drawCentered also leaves it
 * centre-aligned.
 */
package com.fenlaria.render;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class RenderText {
    /**
     * Marker that splitLines treats as a forced line break; the marker itself is removed from the
     * lines.
     */
    private static final String LINE_BREAK_SUBSTRING = "//";
    private static final int LINE_BREAK_LENGTH = LINE_BREAK_SUBSTRING.length();
    /**
     * Divisor of the text size giving how far below the centre line drawCentered puts the
     * baseline.
     */
    private static final int FONT_DIVISION = 3;

    private RenderText() { }

    // If text cannot be fit in the specified dimensions, search for the largest text size at
    // which it fits. If it cannot fit at any size, null is returned and the text size is set to 0.
    public static List<String> shrinkText(String text, Paint textPaint, int width, int height) {
        List<String> sentence = wrapText(text, textPaint, width);

        // Now see how many lines we need to draw.
        int finalTextSize = (int) textPaint.getTextSize();
        // Height needed is the number of wrapped lines times the font spacing of the current size.
        float textHeight = sentence.size() * textPaint.getFontSpacing();

        List<String> fitSentence;
        if (textHeight > height) {
            int textSize = finalTextSize;
            int increment = finalTextSize;
            // Starts at 0 so that, if no tried size fits, the paint ends at size 0 and null is
            // returned.
            finalTextSize = 0;
            fitSentence = null;

            // Binary search over sizes, measuring at the current size before stepping. For size 20
            // where sizes up to 13 fit, and wrapping does not itself resize the paint, it tries
            // 20, 10, 15, 12, 14, 13 and ends at 13.
            while (increment >= 1) {
                sentence = wrapText(text, textPaint, width);
                textHeight = sentence.size() * textPaint.getFontSpacing();
                if (increment == 1) {
                    increment = 0;
                }
                else {
                    // Halves the step rounding up, so 3 becomes 2 rather than 1 and the search
                    // always reaches a step of 1 before stopping.
                    increment = increment / 2 + increment % 2;
                }
                if (textHeight > height) {
                    textSize = textSize - increment;
                }
                else {
                    fitSentence = sentence;
                    finalTextSize = textSize;
                    textSize = textSize + increment;
                }
                textPaint.setTextSize(textSize);
            }
            textPaint.setTextSize(finalTextSize);
        }
        else {
            fitSentence = sentence;
        }
        return fitSentence;
    }

    public static List<String> wrapText(String text, Paint textPaint, int width) {

        List<String> sentence = new ArrayList<>();
        List<String> forcedLines = splitLines(text);
        int forcedLinesCount = forcedLines.size();

        for (String lineOld : forcedLines) {
            float textWidth = textPaint.measureText(lineOld);

            if (textWidth > width) {
                // Wrap points are collected only when the text has no forced breaks; with forced
                // breaks, a line that is too wide is shrunk to fit as one line instead.
                List<Integer> lineBreaks = new ArrayList<>();

                // If there is a line break, do not add implied line break.
                if (forcedLinesCount == 1) {
                    int textLength = lineOld.length();
                    for (int i = 0; i < textLength; i++) {
                        char c = lineOld.charAt(i);

                        if (Character.isWhitespace(c)) {
                            lineBreaks.add(i);
                        }
                    }
                }

                // Only do word-wrapping if there is more than one word.
                if (lineBreaks.size() <= 0) {
                    // No place to wrap: the paint shrinks until this line fits the width, or keeps
                    // its size if no size fits, and the line is kept whole.
                    resizeText(textPaint, width, lineOld);
                    sentence.add(lineOld);
                }
                else {
                    // With 0 at the front and the length at the end, each consecutive pair bounds
                    // one segment, and every segment after the first starts with its whitespace
                    // character: "ab cd" gives breaks [0, 2, 5] and segments "ab" and " cd".
                    lineBreaks.add(0, 0);
                    // Sentinel line break.
                    lineBreaks.add(lineOld.length());
                    textWidth = 0;
                    StringBuilder lineNew = new StringBuilder();
                    int lineBreakCount = lineBreaks.size();
                    String newLineString;
                    for (int i = 0; i < lineBreakCount - 1; i++) {
                        newLineString = lineNew.toString();
                        String addChars =
                                lineOld.substring(lineBreaks.get(i), lineBreaks.get(i + 1));
                        lineNew.append(addChars);
                        float newLineWidth = textPaint.measureText(lineNew.toString());
                        // Adding this segment overflows, so the line built so far is emitted and a
                        // new line starts with the segment trimmed of its leading space; at i == 0
                        // there is no earlier line to emit.
                        if (newLineWidth > width) {
                            if (i > 0) {
                                // textWidth still holds the width of the finished line; if that
                                // line alone is too wide and the paint could be shrunk, the whole
                                // text is wrapped again from the start at the smaller size.
                                if ((textWidth > width)
                                        && resizeText(textPaint, width, newLineString)) {
                                    sentence = wrapText(text, textPaint, width);
                                    return sentence;
                                }
                                sentence.add(newLineString);
                            }
                            lineNew = new StringBuilder(addChars.trim());
                            textWidth = textPaint.measureText(lineNew.toString());
                        }
                        else {
                            textWidth = newLineWidth;
                        }
                    }

                    newLineString = lineNew.toString();
                    textWidth = textPaint.measureText(newLineString);
                    // The last line gets the same check; break is enough because word wrapping
                    // only happens when there is a single forced line, so the loop has nothing
                    // left.
                    if ((textWidth > width) && resizeText(textPaint, width, newLineString)) {
                        sentence = wrapText(text, textPaint, width);
                        break;
                    }
                    sentence.add(lineNew.toString());
                }
            }

            // No word-wrapping required.
            else {
                sentence.add(lineOld);
            }
        }

        return sentence;
    }

    /**
     * Splits at every marker and keeps empty pieces: "a//b//" gives "a", "b" and an empty last
     * element, and text with no marker comes back as one element.
     */
    private static List<String> splitLines(String text) {
        List<String> forcedLines = new ArrayList<>();

        int forcedLineStart = 0;
        int forcedLineEnd;
        String forcedLine;
        while ((forcedLineEnd = text.indexOf(LINE_BREAK_SUBSTRING, forcedLineStart)) != -1) {
            forcedLine = text.substring(forcedLineStart, forcedLineEnd);
            forcedLines.add(forcedLine);
            forcedLineStart = forcedLineEnd + LINE_BREAK_LENGTH;
        }

        forcedLine = text.substring(forcedLineStart);
        forcedLines.add(forcedLine);

        return forcedLines;
    }

    /**
     * Binary-searches a text size at which the string's width, truncated to an int, is within
     * width, with the same rounded-up halving as shrinkText, ending at the largest fitting size it
     * tried. Returns false and restores the original size when no tried size fits.
     */
    private static final boolean resizeText(Paint textPaint, int width, String string) {
        boolean resized = false;

        int originalSize = (int) textPaint.getTextSize();
        int chosenSize = -1;
        int textSize = originalSize;
        int increment = textSize;
        while (increment >= 1) {
            if (increment == 1) {
                increment = 0;
            }
            else {
                increment = increment / 2 + increment % 2;
            }
            int textWidth = (int) textPaint.measureText(string);
            if (textWidth > width) {
                textSize = textSize - increment;
            }
            else {
                chosenSize = textSize;
                textSize = textSize + increment;
            }
            textPaint.setTextSize(textSize);
        }
        if (chosenSize == -1) {
            textPaint.setTextSize(originalSize);
        }
        else {
            resized = true;
            textPaint.setTextSize(chosenSize);
        }
        return resized;
    }

    /**
     * Draws the text centred in rect, or in the canvas clip bounds when rect is null, and returns
     * a rectangle as tall as lineCount times the font spacing, flush with the top when above is
     * true and with the bottom otherwise. With vertical true the text is centred in that
     * rectangle, otherwise in the whole area; null means nothing fitted and nothing was drawn.
     */
    public static Rect drawCentered(Canvas canvas, Rect rect, String text, Paint textPaint,
            boolean vertical, boolean above) {
        Rect lineRect;
        if (rect == null) {
            lineRect = canvas.getClipBounds();
        }
        else {
            lineRect = rect;
        }

        List<String> lines = RenderText.shrinkText(text, textPaint, lineRect.width(),
                lineRect.height());

        // If the text cannot fit inside 'rect' then don't draw.
        if (lines == null) {
            return null;
        }
        else {
            int lineCount = lines.size();
            Rect textRect = new Rect(lineRect);
            int textHeight = (int) (lineCount * textPaint.getFontSpacing());
            if (above) {
                textRect.bottom = textRect.top + textHeight;
            }
            else {
                textRect.top = textRect.bottom - textHeight;
            }
            if (vertical ) {
                lineRect = textRect;
            }

            // NOTE we are only guaranteed to be able to fit the line in the line rectangle,
            // but we use the text rectangle for alignment so it ends up centered within the line
            // rectangle

            float xCenter = lineRect.left + (lineRect.width() / 2.0f);
            float yCenter = lineRect.top + (lineRect.height() / 2.0f);

            // The baseline is pushed down a third of the text size from the centre, so the body of
            // the glyphs rather than their baseline sits near the centre line.
            float textCenterVerticalBaseline = yCenter + (textPaint.getTextSize() / FONT_DIVISION);

            textPaint.setTextAlign(Paint.Align.CENTER);
            if (lineCount == 1) {
                canvas.drawText(lines.get(0), xCenter, textCenterVerticalBaseline, textPaint);
            }
            else {
                for (int i = 0; i < lineCount; ++i) {
                    // step takes the values -(n-1), -(n-3), ..., n-1, and each line sits step
                    // half-spacings from the centre baseline: three lines land at -1, 0 and +1
                    // spacing, two lines at -0.5 and +0.5.
                    float step = (i * 2) - lineCount + 1;
                    float textVerticalBaseline =
                            textCenterVerticalBaseline + (step *  (textPaint.getFontSpacing() / 2));
                    canvas.drawText(lines.get(i), xCenter, textVerticalBaseline, textPaint);
                }
            }

            return textRect;
        }
    }

    /**
     * Joins the lines with newlines; trim drops the trailing newline, along with leading
     * whitespace of the first line and trailing whitespace of the last. An empty list gives an
     * empty string.
     */
    public static String joinLines(List<String> lines) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines) {
            stringBuilder.append(line).append('\n');
        }
        return stringBuilder.toString().trim();
    }
}
