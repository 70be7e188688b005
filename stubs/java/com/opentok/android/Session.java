/*
 * Stand-in for OpenTok's Session. No video service is reached: sessions with the same session id
 * in one app (one process) meet in an in-process registry and see each other's published streams,
 * so both ends of a call can run here. Callbacks arrive on the main looper, as from the service.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Session {
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    /**
     * Connected sessions by application and session id.
     */
    private static final Map<Context, Map<String, List<Session>>> sConnected = new WeakHashMap<>();

    private final List<Session> mPeers;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SessionListener mListener;
    private boolean mConnecting;
    private boolean mConnected;
    private PublisherKit mPublisher;
    /**
     * The stream this session publishes, or null.
     */
    Stream mStream;

    public Session(Context context, String apiKey, String sessionId) {
        synchronized (sConnected) {
            Context app = context.getApplicationContext();
            if (!sConnected.containsKey(app))
                sConnected.put(app, new HashMap<String, List<Session>>());
            Map<String, List<Session>> sessions = sConnected.get(app);
            if (!sessions.containsKey(sessionId))
                sessions.put(sessionId, new ArrayList<Session>());
            mPeers = sessions.get(sessionId);
        }
    }

    public void setSessionListener(SessionListener listener) {
        mListener = listener;
    }

    /**
     * The token is not checked. Once connected, the session receives the streams its peers
     * already publish.
     */
    public void connect(String token) {
        if (mConnecting || mConnected)
            return;
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs cancels the connection.
                if (!mConnecting)
                    return;
                mConnecting = false;
                mConnected = true;
                synchronized (mPeers) {
                    mPeers.add(Session.this);
                }
                mListener.onConnected(Session.this);
                for (Session peer : peers()) {
                    if (peer.mStream != null)
                        deliverStream(peer.mStream, true);
                }
            }
        });
    }

    /**
     * Publishing before the session is connected, or a second time, does nothing.
     */
    public void publish(final PublisherKit publisher) {
        if (!mConnected || mStream != null)
            return;
        mPublisher = publisher;
        final Stream stream = new Stream(this);
        mStream = stream;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (publisher.mListener != null)
                    publisher.mListener.onStreamCreated(publisher, stream);
            }
        });
        for (Session peer : peers())
            peer.deliverStream(stream, true);
    }

    /**
     * Nothing flows between the ends, so a subscriber's view stays as it is.
     */
    public void subscribe(Subscriber subscriber) {
    }

    public void disconnect() {
        if (!mConnecting && !mConnected)
            return;
        mConnecting = false;
        if (mConnected) {
            mConnected = false;
            synchronized (mPeers) {
                mPeers.remove(this);
            }
            final Stream stream = mStream;
            mStream = null;
            if (stream != null) {
                for (Session peer : peers())
                    peer.deliverStream(stream, false);
                final PublisherKit publisher = mPublisher;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (publisher.mListener != null)
                            publisher.mListener.onStreamDestroyed(publisher, stream);
                    }
                });
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisconnected(Session.this);
            }
        });
    }

    /**
     * Nothing is captured or played, so there is nothing to pause.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * The other connected sessions with this session id.
     */
    private List<Session> peers() {
        synchronized (mPeers) {
            List<Session> peers = new ArrayList<>(mPeers);
            peers.remove(this);
            return peers;
        }
    }

    /**
     * Reports a peer's stream as received or dropped, unless this session has left meanwhile.
     */
    private void deliverStream(final Stream stream, final boolean received) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnected)
                    return;
                if (received && stream.mSession.mStream == stream)
                    mListener.onStreamReceived(Session.this, stream);
                else if (!received)
                    mListener.onStreamDropped(Session.this, stream);
            }
        });
    }
}
