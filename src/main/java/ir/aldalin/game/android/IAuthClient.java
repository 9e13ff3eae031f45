/*
 * Cloud login contract plus a hook that receives the login activity's result Intent.
 */
package ir.aldalin.game.android;

import android.content.Intent;

import ir.aldalin.game.managers.CloudAuthManager;

public interface IAuthClient extends CloudAuthManager {
    void handleLoginResult(Intent data);
}
