package ashy.earl.valberen.module;

import android.content.Intent;
import android.os.Bundle;

interface IShellIntentReceiver {
    void performReceive(in Intent intent, int resultCode, String data, in Bundle extras,
            boolean ordered, boolean sticky, int sendingUser);
}
