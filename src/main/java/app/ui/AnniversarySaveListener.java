/*
 * Handles the save button of the birthday and anniversary dialog. onClick reads the trimmed name,
 * the picked date and the spinner's kind, and builds a CalendarEntry from them. A new entry is
 * appended to the activity's entries; an edited entry takes the place of the entry with the same
 * id. The whole new list then goes to saveEntries. An entry that fails isValid leaves the dialog
 * open with an error on the name field, and the dialog closes only when saveEntries returns true.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import com.drabero.fanyun.AnniversaryActivity;


import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AnniversarySaveListener implements View.OnClickListener {

    public final DatePicker datePicker;

    public final EditText nameInput;

    public final Spinner kindSpinner;

    /**
     * Null when the dialog creates a new entry; otherwise the entry being edited, whose id the
     * saved entry keeps.
     */
    public final CalendarEntry original;

    public final AnniversaryActivity activity;

    public final AlertDialog dialog;

    public AnniversarySaveListener(AlertDialog dialog, DatePicker datePicker, EditText nameInput, Spinner kindSpinner, AnniversaryActivity activity, CalendarEntry original) {
        this.datePicker = datePicker;
        this.nameInput = nameInput;
        this.kindSpinner = kindSpinner;
        this.original = original;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        Intrinsics.checkNotNullParameter(datePicker, "$date");
        Intrinsics.checkNotNullParameter(nameInput, "$name");
        Intrinsics.checkNotNullParameter(kindSpinner, "$kind");
        Intrinsics.checkNotNullParameter(activity, "this$0");

        datePicker.clearFocus();
        String name = nameInput.getText().toString();
        int year = datePicker.getYear();
        // DatePicker months start at 0, so January (0) is stored as 1.
        int month = datePicker.getMonth() + 1;
        int day = datePicker.getDayOfMonth();
        // Position 0 means birthday; every other position, including -1 when nothing is selected,
        // means anniversary.
        CalendarKind kind = kindSpinner.getSelectedItemPosition() == 0 ? CalendarKind.BIRTHDAY : CalendarKind.ANNIVERSARY;
        CalendarEntry e = new CalendarEntry(UUID.randomUUID().toString(), StringsKt.trim(name).toString(), year, month, day, kind);

        if (original != null) {
            // The original id is restored so the replacement loop below finds the edited entry;
            // the fresh random id is dropped.
            e = new CalendarEntry(original.id, e.title, e.year, e.month, e.day, e.kind);
        }

        if (!e.isValid()) {
            nameInput.setError("请输入名称，且不要包含控制字符");
            return;
        }

        List<CalendarEntry> next;
        if (original == null) {
            // plus returns a new list, so activity.entries itself is not changed here.
            next = CollectionsKt.plus(activity.entries, e);
        } else {
            Iterable current = activity.entries;
            List<CalendarEntry> replaced = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(current, 10));
            for (Object item : current) {
                CalendarEntry it = (CalendarEntry) item;
                // Every entry whose id equals the edited id is replaced; if none matches, the list
                // is saved unchanged.
                replaced.add(Intrinsics.areEqual(it.id, e.id) ? e : it);
            }
            next = replaced;
        }
        if (activity.saveEntries(next)) {
            dialog.dismiss();
        }
    }
};
