// Stand-in for eu.inmite.android.lib.dialogs.ISimpleDialogDateListener (inmite styled dialogs, HabitBull's fork).
package eu.inmite.android.lib.dialogs;

import java.util.Date;

public interface ISimpleDialogDateListener {

    void onPositiveButtonClicked(int requestCode, Date date);

    void onNegativeButtonClicked(int requestCode, Date date);

    void onNeutralButtonClicked(int requestCode, Date date);
}
