/*
 * Checked exception that holds a message shown to the user plus the HTTP status and server error
 * code from RestClient's 4xx handling. Constructors that take no codes set both to 0. The
 * no-argument and Throwable-only forms use a generic localized message from the app's resources.
 */
package com.cybetor.telefiket.communication.framework;

import com.cybetor.telefiket.R;
import com.cybetor.telefiket.Talk4funApplication;

public class ServerException extends Exception {
    private final int mHttpStatusCode;
    private final int mServerErrorCode;

    public ServerException() {
        this(getGenericMessage());
    }

    public ServerException(String localizedMessage) {
        super(localizedMessage);
        mHttpStatusCode = 0;
        mServerErrorCode = 0;
    }

    public ServerException(String localizedMessage, Throwable throwable) {
        super(localizedMessage, throwable);
        mHttpStatusCode = 0;
        mServerErrorCode = 0;
    }

    public ServerException(Throwable throwable) {
        super(getGenericMessage(), throwable);
        mHttpStatusCode = 0;
        mServerErrorCode = 0;
    }

    /**
     * The only constructor that stores non-zero codes; RestClient uses it for 4xx replies.
     */
    public ServerException(int httpStatusCode, String localizedMessage, int serverErrorCode) {
        super(localizedMessage);
        mHttpStatusCode = httpStatusCode;
        mServerErrorCode = serverErrorCode;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getServerErrorCode() {
        return mServerErrorCode;
    }

    /**
     * Needs the application context, so building the exception through these constructors fails if
     * no context is available yet.
     */
    private static String getGenericMessage() {
        return Talk4funApplication.getContext().getResources()
                .getString(R.string.error_receiving_data_from_server);
    }

}
