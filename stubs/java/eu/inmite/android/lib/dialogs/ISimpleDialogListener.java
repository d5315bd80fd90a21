// Stand-in for eu.inmite.android.lib.dialogs.ISimpleDialogListener (inmite styled dialogs).
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
