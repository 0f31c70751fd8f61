/*
 * Asks the user to rate the app, at most once per ten minutes, until they answer yes or no. The
 * last-shown time ("timestamp") and an opt-out flag ("mostrar") are kept in a private
 * SharedPreferences file named after the package, so the schedule survives restarts. The button
 * handlers write the flag, and showDialog resets the time.
 */
package selvevex.voice2pc.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

public class AvaliacaoManager {
    private AlertDialog.Builder dialogBuilder;
    private Context context;

    private SharedPreferences sharedPreferences;


    public AvaliacaoManager(Context context){
        this.context = context;
        // One builder is configured once, and each show() creates a new dialog from it, so every
        // prompt has the same buttons and handlers.
        this.dialogBuilder = new AlertDialog.Builder(context);
        this.sharedPreferences = context.getSharedPreferences(context.getPackageName() + "-avaliacao.prefs", Context.MODE_PRIVATE);
        dialogBuilder.setTitle("Gostou do App?");
        dialogBuilder.setMessage("Gostaria de avaliar o App?\nSuas sugestões e criticas são muito importantes para melhorar o sistema!");
        dialogBuilder.setNegativeButton("Não, desculpe", this::onNegativeClick);
        // With no listener the neutral button only dismisses the dialog and leaves both
        // preferences unchanged, so the prompt comes back after the interval.
        dialogBuilder.setNeutralButton("Talvez mais tarde", null);
        dialogBuilder.setPositiveButton("Seria ótimo", this::onPositiveClick);
    }

    public void showDialog(){
        sharedPreferences.edit().putLong("timestamp", new Date().getTime()).apply();
        dialogBuilder.show();
    }

    public void showDialogWithInterval(){
        if(sharedPreferences.getBoolean("mostrar", true)){
            // When no stamp exists, the first call only starts the clock and shows nothing.
            if(!sharedPreferences.contains("timestamp")){
                sharedPreferences.edit().putLong("timestamp", new Date().getTime()).apply();
            } else {
                Date currentTime = new Date();
                Date timestamp = new Date(sharedPreferences.getLong("timestamp", 0));
                long diff = currentTime.getTime()-timestamp.getTime();
                // 600000 ms is ten minutes. For a stamp at t, a call at t+9 min does nothing,
                // while a call at t+10 min shows the dialog and restamps, so the next prompt comes
                // no earlier than t+20 min.
                if(diff >= 600000){
                    showDialog();
                }
            }
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which){
        sharedPreferences.edit()
                .putBoolean("mostrar", false)
                .apply();
    }

    private void onPositiveClick(DialogInterface dialog, int which){
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(appStoreIntent);
        // Setting the flag stops showDialogWithInterval from prompting again, but a direct
        // showDialog call still shows the dialog.
        sharedPreferences.edit()
                .putBoolean("mostrar", false)
                .apply();
    }
}
