/*
 * Models an axis-aligned box with integer bounds, the three-dimensional counterpart of a
 * rectangle: left and right bound x, top and bottom bound y, back and front bound z. Bounds are
 * half-open, and the box counts as empty when any extent is zero or negative. Methods move,
 * shrink, intersect and grow the box in place. It can be flattened to a six-number string or
 * written to a Parcel, both in the same field order.
 */
package com.fenlaria.graphics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RectangularPrism implements Parcelable {
    /**
     * Matches exactly six space-separated, optionally negative integers, which is the format
     * flattenToString produces.
     */
    private static final Pattern FLATTENED_PATTERN =
            Pattern.compile("(-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+)");

    public int left;
    public int top;
    public int back;
    public int right;
    public int bottom;
    public int front;

    public RectangularPrism() {
        this(0, 0, 0, 0, 0, 0);
    }
    public RectangularPrism(int left, int top, int back, int right, int bottom, int front) {
        this.left = left;
        this.top = top;
        this.back = back;
        this.right = right;
        this.bottom = bottom;
        this.front = front;
    }

    public RectangularPrism(RectangularPrism rect) {
        this(rect.left, rect.top, rect.back, rect.right, rect.bottom, rect.front);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass means an instance of a subclass never equals a plain
        // RectangularPrism, even with the same bounds.
        if (obj == null || getClass() != obj.getClass())
            return false;

        RectangularPrism rect = (RectangularPrism)obj;

        return (left == rect.left && top == rect.top && back == rect.back &&
                right == rect.right && bottom == rect.bottom && front == rect.front);
    }

    @Override
    public int hashCode() {
        int result = left;

        result = 31 * result + top;
        result = 31 * result + back;
        result = 31 * result + right;
        result = 31 * result + bottom;
        result = 31 * result + front;
        return result;
    }

    @Override
    public String toString() {
        // Produces text like Rect(0, 0, 0 - 4, 3, 2), with a dash between the near corner and the
        // far corner.
        StringBuilder builder = new StringBuilder(32);

        builder.append("Rect(");
        builder.append(left);
        builder.append(", ");
        builder.append(top);
        builder.append(", ");
        builder.append(back);
        builder.append(" - ");
        builder.append(right);
        builder.append(", ");
        builder.append(bottom);
        builder.append(", ");
        builder.append(front);
        builder.append(")");
        return builder.toString();
    }

    public String flattenToString() {
        StringBuilder builder = new StringBuilder(32);

        builder.append(left);
        builder.append(' ');
        builder.append(top);
        builder.append(' ');
        builder.append(back);
        builder.append(' ');
        builder.append(right);
        builder.append(' ');
        builder.append(bottom);
        builder.append(' ');
        builder.append(front);
        return builder.toString();
    }

    public static RectangularPrism unflattenFromString(String str) {
        Matcher matcher = FLATTENED_PATTERN.matcher(str);
        RectangularPrism prism = null;

        // A string that does not match yields null rather than an exception; a run of digits too
        // large for int still makes parseInt throw NumberFormatException.
        if (matcher.matches()) {
            int left = Integer.parseInt(matcher.group(1));
            int top = Integer.parseInt(matcher.group(2));
            int back = Integer.parseInt(matcher.group(3));
            int right = Integer.parseInt(matcher.group(4));
            int bottom = Integer.parseInt(matcher.group(5));
            int front = Integer.parseInt(matcher.group(6));

            prism = new RectangularPrism(left, top, back, right, bottom, front);
        }
        return prism;
    }

    public final boolean isEmpty() {
        // Empty when any extent is zero or negative, so an unsorted box such as left 5, right 2
        // counts as empty until sort is called.
        return (left >= right) || (top >= bottom) || (back >= front);
    }
    public final int width() {
        return right - left;
    }
    public final int height() {
        return bottom - top;
    }

    public final int depth() { return front - back; }
    public final int centerX() {
        // Shifting right by one floors the average: left 1 and right 4 give 2 here but 2.5 in
        // exactCenterX, and left -3 with right 0 gives -2.
        return (left + right) >> 1;
    }
    public final int centerY() {
        return (top + bottom) >> 1;
    }
    public final int centerZ() { return (back + front) >> 1; }

    public final float exactCenterX() {
        return (left + right) * 0.5f;
    }
    public final float exactCenterY() {
        return (top + bottom) * 0.5f;
    }
    public final float exactCenterZ() { return (back + front) * 0.5f; }

    public void setEmpty() {
        set(0, 0, 0, 0, 0, 0);
    }

    public void set(int left, int top, int back, int right, int bottom, int front) {
        this.left = left;
        this.top = top;
        this.back = back;
        this.right = right;
        this.bottom = bottom;
        this.front = front;
    }

    public void set(RectangularPrism prism) {
        set(prism.left, prism.top, prism.back, prism.right, prism.bottom, prism.front);
    }

    public void offset(int dx, int dy, int dz) {
        left += dx;
        top += dy;
        back += dz;
        right += dx;
        bottom += dy;
        front += dz;
    }

    public void offsetTo(int x, int y, int z) {
        // Each far bound moves by the same distance as its near bound before the near bound is
        // overwritten, which keeps the size: left 2, right 5 and x 10 give right 13, left 10,
        // width 3.
        right += x - left;
        bottom += y - top;
        front += z - back;
        left = x;
        top = y;
        back = z;
    }

    public void inset(int dx, int dy, int dz) {
        // Positive values shrink the box from both sides of each axis and negative ones grow it;
        // left 0, right 10 with dx 3 become 3 and 7.
        left += dx;
        top += dy;
        back += dz;
        right -= dx;
        bottom -= dy;
        front -= dz;
    }

    public boolean contains(int x, int y, int z) {
        // Half-open test: with left 0 and right 4, x 0 is inside and x 4 is not; an empty box
        // contains nothing.
        return !isEmpty() &&
                x >= left && x < right &&
                y >= top && y < bottom &&
                z >= back && z < front;
    }

    public boolean contains(int left, int top, int back, int right, int bottom, int front) {
        // Only this box has to be non-empty; the bounds passed in are compared as given, with no
        // emptiness check on them.
        return !isEmpty() &&
                this.left <= left && this.top <= top && this.back <= back &&
                this.right >= right && this.bottom >= bottom && this.front >= front;
    }

    public boolean contains(RectangularPrism prism) {
        return contains(prism.left, prism.top, prism.back, prism.right, prism.bottom, prism.front);
    }

    public boolean intersect(int left, int top, int back, int right, int bottom, int front) {
        // The bounds change only when there is an overlap; otherwise the box stays as it was and
        // false is returned. Each near bound takes the larger value and each far bound the
        // smaller.
        if (intersects(left, top, back, right, bottom, front)) {
            if (this.left < left)
                this.left = left;
            if (this.top < top)
                this.top = top;
            if (this.back < back)
                this.back = back;
            if (this.right > right)
                this.right = right;
            if (this.bottom > bottom)
                this.bottom = bottom;
            if (this.front > front)
                this.front = front;
            return true;
        }
        return false;
    }

    public boolean intersect(RectangularPrism prism) {
        return intersect(prism.left, prism.top, prism.back,
                prism.right, prism.bottom, prism.front);
    }

    public boolean setIntersect(RectangularPrism prism1, RectangularPrism prism2) {
        // This box is written only when the two arguments overlap, and both arguments stay
        // unchanged.
        if (prism1.intersects(prism2)) {
            left = Math.max(prism1.left, prism2.left);
            top = Math.max(prism1.top, prism2.top);
            back = Math.max(prism1.back, prism2.back);
            right = Math.min(prism1.right, prism2.right);
            bottom = Math.min(prism1.bottom, prism2.bottom);
            front = Math.min(prism1.front, prism2.front);
            return true;
        }
        return false;
    }

    public boolean intersects(int left, int top, int back, int right, int bottom, int front) {
        // Strict comparisons mean boxes that only touch do not intersect: x ranges 0 to 2 and 2 to
        // 4 share a face but no volume.
        return (this.left < right && left < this.right && this.top < bottom &&
                top < this.bottom && this.back < front && back < this.front);
    }

    public boolean intersects(RectangularPrism prism) {
        return intersects(prism.left, prism.top, prism.back,
                prism.right, prism.bottom, prism.front);
    }

    public void union(int left, int top, int back, int right, int bottom, int front) {
        // An empty argument changes nothing; when this box is empty, it is replaced by the
        // argument instead of being widened around its current bounds.
        if ((left < right) && (top < bottom) && (back < front)) {
            if (isEmpty()) {
                this.left = left;
                this.top = top;
                this.back = back;
                this.right = right;
                this.bottom = bottom;
                this.front = front;
            } else {
                if (this.left > left) {
                    this.left = left;
                }
                if (this.top > top) {
                    this.top = top;
                }
                if (this.back > back) {
                    this.back = back;
                }
                if (this.right < right) {
                    this.right = right;
                }
                if (this.bottom < bottom) {
                    this.bottom = bottom;
                }
                if (this.front < front) {
                    this.front = front;
                }
            }
        }
    }

    public void union(RectangularPrism prism) {
        union(prism.left, prism.top, prism.back, prism.right, prism.bottom, prism.front);
    }

    public void union(int x, int y, int z) {
        // Widens the box just far enough to put the point on or within its bounds; the else-if
        // checks the far bound only when the point is not below the near one.
        if (x < left) {
            left = x;
        } else if (x > right) {
            right = x;
        }
        if (y < top) {
            top = y;
        } else if (y > bottom) {
            bottom = y;
        }
        if (z < back) {
            back = z;
        } else if (z > front) {
            front = z;
        }
    }

    public void sort() {
        int temp;

        // Swaps any reversed pair so each near bound is at most its far bound, turning left 5,
        // right 2 into left 2, right 5.
        if (left > right) {
            temp = left;
            left = right;
            right = temp;
        }
        if (top > bottom) {
            temp = top;
            top = bottom;
            bottom = temp;
        }
        if (back > front) {
            temp = back;
            back = front;
            front = temp;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in readFromParcel, since Parcel values are
        // read back by position.
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(back);
        dest.writeInt(right);
        dest.writeInt(bottom);
        dest.writeInt(front);
    }

    public void readFromParcel(Parcel source) {
        left = source.readInt();
        top = source.readInt();
        back = source.readInt();
        right = source.readInt();
        bottom = source.readInt();
        front = source.readInt();
    }

    public static final Parcelable.Creator<RectangularPrism> CREATOR =
            new Parcelable.Creator<RectangularPrism>() {
                @Override
                public RectangularPrism createFromParcel(Parcel source) {
                    // Starts from an all-zero box and fills it through readFromParcel, so the
                    // field order is defined in one place.
                    RectangularPrism rect = new RectangularPrism();

                    rect.readFromParcel(source);
                    return rect;
                }

                @Override
                public RectangularPrism[] newArray(int size) {
                    return new RectangularPrism[size];
                }
    };
}
