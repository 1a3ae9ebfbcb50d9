/*
 * Bottom-sheet dialog showing an address and four buttons; the host supplies the address and the
 * street view, remove and confirm listeners, while cancel always dismisses. Setters may be called
 * before or after the view exists: each stores its value and, if the view is already inflated,
 * applies it at once, and onCreateView applies whatever was stored. The dialog cannot be cancelled
 * by back or an outside tap, has a transparent window background, and pans rather than resizes for
 * the soft keyboard.
 */
package com.cytarel.location;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cytarel.main.R;

public class WhereAmIOptionMenuFragment extends BottomSheetDialogFragment {
    private Button streetViewButton;
    private Button removeButton;
    private Button yesButton;
    private Button cancelButton;
    private TextView addressView;
    /**
     * Held here so listeners set before onCreateView are not lost; a null listener leaves its
     * button with no click handler.
     */
    private View.OnClickListener streetViewListener;
    private View.OnClickListener removeListener;
    private View.OnClickListener yesListener;
    private String address;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialog = inflater.inflate(R.layout.fragment_where_am_i_option_menu, container, false);
        addressView = (TextView) dialog.findViewById(R.id.markerAddress);
        // A null address leaves the layout's own text in place.
        if (address != null) {
            addressView.setText(address);
        }
        streetViewButton = (Button) dialog.findViewById(R.id.showStreetView);
        if (streetViewListener != null) {
            streetViewButton.setOnClickListener(streetViewListener);
        }
        removeButton = (Button) dialog.findViewById(R.id.remove);
        if (removeListener != null) {
            removeButton.setOnClickListener(removeListener);
        }
        yesButton = (Button) dialog.findViewById(R.id.yes);
        if (yesListener != null) {
            yesButton.setOnClickListener(yesListener);
        }
        // Cancel always runs dismiss() and needs no listener from the host.
        cancelButton = (Button) dialog.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The dialog already exists when a dialog fragment's onCreateView runs, so its window can
        // be styled here.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        return dialog;
    }

    public void setStreetViewListener(View.OnClickListener streetViewListener) {
        this.streetViewListener = streetViewListener;
        if (streetViewButton != null) {
            streetViewButton.setOnClickListener(this.streetViewListener);
        }
    }

    public void setRemoveListener(View.OnClickListener removeListener) {
        this.removeListener = removeListener;
        if (removeButton != null) {
            removeButton.setOnClickListener(this.removeListener);
        }
    }

    public void setYesListener(View.OnClickListener yesListener) {
        this.yesListener = yesListener;
        if (yesButton != null) {
            yesButton.setOnClickListener(this.yesListener);
        }
    }

    /**
     * Null is ignored, so a later null call cannot clear an address already set.
     */
    public void setAddress(String address) {
        if (address != null) {
            this.address = address;
            if (addressView != null) {
                addressView.setText(address);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Zero dim keeps the map behind the sheet at full brightness.
        layoutParams.dimAmount = 0;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        window.setAttributes(layoutParams);
    }
}
