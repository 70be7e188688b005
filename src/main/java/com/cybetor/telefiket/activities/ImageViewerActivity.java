/*
 * Shows one image, loaded from the URL in the "Href" extra, in a zoomable TouchImageView that
 * fills the screen. The image is fetched through BitmapManager. The callback either shows the
 * bitmap or pops up the error message as a toast. mRequest is cleared in both callbacks, so
 * onDestroy cancels only a request that is still waiting. onResume and onPause register the screen
 * with Talk4funApplication as the current activity and clear it again.
 */
package com.cybetor.telefiket.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.cybetor.telefiket.Talk4funApplication;
import com.cybetor.telefiket.communication.framework.ServerException;
import com.cybetor.telefiket.communication.framework.ServiceCallback;
import com.cybetor.telefiket.logic.BitmapManager;
import com.cybetor.telefiket.logic.ImageMediaRequest;
import com.cybetor.telefiket.uicomponents.TouchImageView;

public class ImageViewerActivity extends Activity
{
    // Request that is currently used to request the image.
    private ImageMediaRequest mRequest;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Final so the callbacks can set the bitmap on it.
        final TouchImageView imageView = new TouchImageView( this );

        String url = getIntent().getStringExtra( "Href" );

        mRequest = new ImageMediaRequest( url, new ServiceCallback<Bitmap>() {

            @Override
            public void onSuccess( Bitmap bitmap )
            {
                // Once the request has finished there is nothing left to cancel in onDestroy.
                mRequest = null;
                imageView.setImageBitmap( bitmap );
            }

            @Override
            public void onError( ServerException e )
            {
                mRequest = null;
                Toast.makeText( ImageViewerActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG ).show();
            }
        } );

        BitmapManager.makeRequest( mRequest );

        setContentView( imageView );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Talk4funApplication.setCurrentActivity( null );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Talk4funApplication.setCurrentActivity( this );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Set only while a request is still in progress.
        if( mRequest != null )
        {
            BitmapManager.cancelRequest( mRequest );
        }
    }

}
