/*
 * Checks two-way links between views and record fields. Each Link pairs a view-side field wrapper
 * with a Box that plays the record's field. load copies the box's value into the view and save
 * copies the view's value back. The test covers a text box, a check box, a progress bar, a plain
 * text view and a spinner, including null values and values the spinner does not hold.
 */
package com.fenlaria.ui.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlaria.lang.Accessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    /**
     * The data side of a link: one field of a record.
     */
    private static final class Box<T> implements Accessor<T> {
        /**
         * Package-visible, so the test can read and set it directly without going through the
         * link.
         */
        T mValue;

        Box(T value) {
            mValue = value;
        }

        @Override
        public T get() {
            return mValue;
        }

        @Override
        public void set(T value) {
            mValue = value;
        }
    }

    // load fills each kind of field from the record and save writes the edited fields back; a
    // null on either side is skipped, and a value the list does not hold keeps the selection.
    @Test
    public void loadsAndSavesARecordThroughItsFields() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EditText name = new EditText(activity);
        CheckBox subscribed = new CheckBox(activity);
        // The horizontal style makes the bar determinate. An indeterminate bar would not keep the
        // progress values set on it.
        ProgressBar done = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        TextView note = new TextView(activity);
        note.setText("none");
        Spinner city = new Spinner(activity);
        city.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                new String[] {"Lima", "Oslo", "Rome"}));

        Box<String> nameBox = new Box<>("Ann");
        Box<Boolean> subscribedBox = new Box<>(true);
        Box<Integer> doneBox = new Box<>(40);
        // null in the record: load leaves the text view's "none" untouched.
        Box<String> noteBox = new Box<>(null);
        Box<String> cityBox = new Box<>("Oslo");
        Link<?>[] links = {
                new Link<>(new EditTextField(name), nameBox),
                new Link<>(new CheckBoxField(subscribed), subscribedBox),
                new Link<>(new ProgressBarField(done), doneBox),
                new Link<>(new TextViewField(note), noteBox),
                new Link<>(new AdapterViewField<String>(city), cityBox)};

        // The links differ in type, so the array is wildcard-typed and each link keeps its own
        // pairing.
        for (Link<?> link : links) {
            link.load();
        }
        assertEquals("Ann", name.getText().toString());
        assertTrue(subscribed.isChecked());
        assertEquals(40, done.getProgress());
        assertEquals("none", note.getText().toString());
        assertEquals("Oslo", city.getSelectedItem());

        // Empty text is still a value, and unlike null it is saved.
        name.setText("");
        subscribed.setChecked(false);
        done.setProgress(70);
        // Position 2 of the adapter is "Rome".
        city.setSelection(2);
        for (Link<?> link : links) {
            link.save();
        }
        assertEquals("", nameBox.mValue);
        assertEquals(false, subscribedBox.mValue);
        assertEquals(70, (int) doneBox.mValue);
        // The text view was not edited, but save still writes its "none" into the record,
        // replacing the null.
        assertEquals("none", noteBox.mValue);
        assertEquals("Rome", cityBox.mValue);

        // "Paris" is not in the adapter, so load leaves "Rome" selected.
        cityBox.mValue = "Paris";
        links[4].load();
        assertEquals("Rome", city.getSelectedItem());
    }
}
