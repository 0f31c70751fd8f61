package selvevex.voice2pc.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

/**
 * Static permission helpers. The context must be an Activity, since requests are made through it.
 * Results arrive in that Activity's onRequestPermissionsResult.
 */
public class PermissoesManager {
    /**
     * Request codes passed to requestPermissions. Distinct values keep the microphone and camera
     * results apart when they come back.
     */
    public static final int REQUEST_MICROPHONE = 1;
    public static final int REQUEST_CAMERA = 2;

    /**
     * Verifica se tem permissão para usar o microfone
     * @param context Context da activity atual
     * @return True -> pode usar o microfone, False -> não pode usar o microfone
     */
    public static boolean podeUsarMicrofone(Context context){
        // True only when RECORD_AUDIO is granted.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Solicita permissão para usar o microfone
     * @param context Context da activity atual
     */
    public static void solicitarMicrofone(Context context){
        solicitarMicrofone(context, null);
    }

    /**
     * Solicita permissão para usar o microfone
     * @param context Context da activity atual
     * @param mensagem Mensagem de erro para exibir no dialog
     */
    public static void solicitarMicrofone(Context context, String mensagem){
        // A null message requests the permission at once. Otherwise a dialog shows the message
        // first.
        if(mensagem == null)
            solicitarPermissao(context, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
        else
            solicitarPermissao(context, mensagem, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
    }

    /**
     * Verifica se tem permissão para usar a câmera
     * @param context Context da activity atual
     * @return True -> pode usar a câmera, False -> não pode usar a câmera
     */
    public static boolean podeUsarCamera(Context context){
        // True only when CAMERA is granted.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Solicita permissão da câmera
     * @param context Context da activity atual
     */
    public static void solicitarCamera(Context context){
        solicitarCamera(context, null);
    }

    /**
     * Solicita permissão da câmera
     * @param context Context da activity atual
     * @param mensagem Mensagem de erro para exibir no dialog
     */
    public static void solicitarCamera(Context context, String mensagem){
        // Same rule as for the microphone: null asks at once, a message shows the dialog first.
        if(mensagem == null)
            solicitarPermissao(context, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        else
            solicitarPermissao(context, mensagem, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);

    }

    /**
     * Solicita permissão ao usuario
     * @param context Context da activity atual
     * @param permissoes Strings das permissões que serão solicitadas
     * @param requestCode Inteiro unico da requisição, para verificar o retorno da requisição
     */
    private static void solicitarPermissao(Context context, String[] permissoes, int requestCode){
        // The context is cast to Activity here, so any other Context throws ClassCastException.
        ActivityCompat.requestPermissions((Activity)context, permissoes, requestCode);
    }

    /**
     * Solicita permissão ao usuario
     * @param context Context da activity atual
     * @param mensagem Mensagem de erro para exibir no dialog
     * @param permissoes Strings das permissões que serão solicitadas
     * @param requestCode Inteiro unico da requisição, para verificar o retorno da requisição
     */
    private static void solicitarPermissao(Context context,String mensagem, String[] permissoes, int requestCode){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Por favor, garanta as permissões!");
        builder.setMessage(mensagem);
        builder.setNeutralButton("Ok", null);

        // The request is made on dismiss, so it happens however the dialog is closed, whether by
        // Ok, back or an outside tap.
        builder.setOnDismissListener(dialog -> {
            solicitarPermissao(context, permissoes, requestCode);
        });

        builder.show();
    }
}
