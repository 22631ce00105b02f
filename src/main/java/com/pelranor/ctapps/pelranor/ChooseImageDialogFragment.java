/*
 * Shows two buttons that launch the camera or a gallery picker for a result. onActivityResult
 * turns the reply into a Bitmap, passes it to the listener set through setOnSelectImageListener
 * and closes the dialog. A cancelled pick, a missing reply or a read failure leaves the dialog
 * open and the listener uncalled.
 */
package com.pelranor.ctapps.pelranor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Takes a photo with the camera or picks one from the gallery, and hands the image to its
 * listener.
 */
public class ChooseImageDialogFragment extends DialogFragment {

    /**
     * The request codes tell the two launches apart when the result comes back.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private SelectImageListener mSelectImageListener;

    public void setOnSelectImageListener(SelectImageListener listener) {
        mSelectImageListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_image_dialog, container, false);
        rootView.findViewById(R.id.btnChooseCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the fragment, so the result arrives in this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            }
        });
        rootView.findViewById(R.id.btnChooseGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Backing out of the camera or picker gives RESULT_CANCELED, and the dialog stays up for
        // another try.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try {
            // the camera returns a thumbnail in the "data" extra, the gallery the picked image's uri
            Bitmap image = requestCode == REQUEST_CAMERA
                    ? (Bitmap) data.getExtras().get("data")
                    : MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
            // With no listener set the image is dropped, but the dialog still closes.
            if (mSelectImageListener != null) {
                mSelectImageListener.onSelectImage(image);
            }
            dismiss();
        } catch (IOException ex) {
            // dismiss is skipped on this path, so a gallery image that can't be read keeps the
            // dialog open.
            ex.printStackTrace();
        }
    }

    public interface SelectImageListener {
        void onSelectImage(Bitmap productImage);
    }
}
