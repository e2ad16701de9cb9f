/*
 * Tests two views on their own, without signing in: the spacing GridSpacingItemDecoration gives
 * grid cells in left-to-right and right-to-left layouts, and the touch area of the circular image
 * view CIV. Both build, measure and lay out their views by hand at fixed sizes, so the expected
 * pixel offsets and touch points are exact.
 */
package com.jalmetor.mstoorfacility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmetor.mstoorfacility.Elements.CIV;
import com.jalmetor.mstoorfacility.Utils.GridSpacingItemDecoration;
import com.jalmetor.mstoorfacility.Utils.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Left and right offsets of the first three cells and the top and bottom of the fourth, for
     * three columns and a spacing of 12, laid out in the given language.
     */
    private static int[] offsets(String language, boolean includeEdge) {
        // The language is set before the RecyclerView is created, so its context, and with it the
        // layout direction the decoration reads, follows that language.
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), language);
        RecyclerView recycler = new RecyclerView(RuntimeEnvironment.getApplication());
        recycler.setLayoutManager(new GridLayoutManager(recycler.getContext(), 3));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View cell = new View(parent.getContext());
                // Cells fill their column and are 40 high; only their position in the grid
                // matters.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Four items fill the first row of three and start a second row with the fourth.
                return 4;
            }
        });
        // Measuring and laying out at 300 by 600 creates the child views that getChildAt returns
        // below; without a layout there would be no children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 300, 600);

        // Three columns and a spacing of 12; includeEdge decides whether the outer edges get
        // spacing too.
        GridSpacingItemDecoration decoration = new GridSpacingItemDecoration(recycler.getContext(), 3, 12, includeEdge);
        int[] result = new int[8];
        for (int position = 0; position < 4; position++) {
            Rect rect = new Rect();
            decoration.getItemOffsets(rect, recycler.getChildAt(position), recycler, new RecyclerView.State());
            if (position < 3) {
                result[position * 2] = rect.left;
                result[position * 2 + 1] = rect.right;
            } else {
                result[6] = rect.top;
                result[7] = rect.bottom;
            }
        }
        return result;
    }

    @Test
    public void gridSpacingIsMirroredInArabic() {
        // With edges, each column's left and right offsets sum to 16, which is 12 times 4 over 3:
        // 12+4, 8+8, 4+12. The second-row cell gets top 0 and bottom 12. Without edges each column
        // sums to 8 and the second row gets top 12 and bottom 0. Arabic swaps each cell's left and
        // right.
        assertEquals("[12, 4, 8, 8, 4, 12, 0, 12]", java.util.Arrays.toString(offsets("en", true)));
        assertEquals("[4, 12, 8, 8, 12, 4, 0, 12]", java.util.Arrays.toString(offsets("ar", true)));
        assertEquals("[0, 8, 4, 4, 8, 0, 12, 0]", java.util.Arrays.toString(offsets("en", false)));
        assertEquals("[8, 0, 4, 4, 0, 8, 12, 0]", java.util.Arrays.toString(offsets("ar", false)));
    }

    private static boolean press(CIV civ, float x, float y) {
        // A single ACTION_DOWN at the given point; onTouchEvent's return value tells whether the
        // view accepted the touch.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        return civ.onTouchEvent(down);
    }

    @Test
    public void circleImageTakesOnlyTouchesInsideItsCentredCircle() {
        CIV civ = new CIV(RuntimeEnvironment.getApplication());
        // The 20 pixels of bottom padding shrink the content area to 200 by 100, so the circle's
        // diameter is set by the height.
        civ.setPadding(0, 0, 0, 20);
        civ.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        civ.layout(0, 0, 200, 120);
        // A 200x100 content area holds a circle of diameter 100 centred at (100, 50).
        assertTrue(press(civ, 100, 50));
        // The point (55, 50) is 45 from the centre, inside the radius of 50, while (45, 50) is 55
        // away and is refused.
        assertTrue(press(civ, 55, 50));
        // The point (100, 1) is 49 from the centre, just inside the circle.
        assertTrue(press(civ, 100, 1));
        assertFalse(press(civ, 45, 50));
        // The point (55, 5) is 45 off the centre along each axis, which is about 63.6 away, so it
        // is refused although each coordinate alone would pass.
        assertFalse(press(civ, 55, 5));
        // The point (100, 105) lies in the bottom padding, 55 below the centre, outside the
        // circle.
        assertFalse(press(civ, 100, 105));
    }
}
