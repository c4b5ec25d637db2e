package io.chay.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Routes médias ouvertes dans MainActivity via un PendingIntent : action dédiée,
 * et extra « chay_route » portant une route relative validée.
 */
final class RouteMedia {
    /** Clé de l'extra portant la route. */
    static final String EXTRA = "chay_route";
    /** Action dédiée à l'ouverture d'une route média. */
    static final String ACTION = "io.chay.app.OUVRIR_MEDIA";

    /**
     * Vrai si la route est relative (une seule barre oblique au début), fait au plus
     * 200 caractères et n'utilise que des caractères d'une liste restreinte.
     */
    static boolean valide(String route) {
        // A leading slash is required and ':', '@' and '#' are excluded, so neither a scheme nor a
        // user part can appear.
        return route != null && route.length() <= 200
            && !route.startsWith("//")                  // « //hôte/chemin » désignerait un autre hôte
            && route.matches("/[A-Za-z0-9\\-._~/?=&%]*");
    }

    /** Code de requête du PendingIntent. */
    private static final int CODE = 7301;

    private RouteMedia() {}

    /** PendingIntent ouvrant MainActivity avec l'action dédiée, et la route si elle est valide. */
    static PendingIntent intention(Context contexte, String route) {
        Intent i = new Intent(contexte, MainActivity.class)
            .setAction(ACTION)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // An invalid route still opens MainActivity, only without the extra.
        if(valide(route)) i.putExtra(EXTRA, route);
        // FLAG_IMMUTABLE n'existe qu'à partir d'Android 6.0
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The request code, action and target are fixed, so every call returns the same
        // PendingIntent with its extras replaced. Older notifications then open the latest route.
        return PendingIntent.getActivity(contexte, CODE, i, flags);
    }
}
