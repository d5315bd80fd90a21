/*
 * Callback for hosts that receive a newly saved username.
 */
package com.teltania.habitbull.dialogs;

public interface UsernameChangerListener {
  void onUsernameChanged(String newUsername);
}
