/*
 * Shows a dialog with a Base64-encoded captcha image, an input box, and refresh, cancel and OK
 * buttons, and passes the user's answer to a CaptchaCallback. newInstance stores the image data
 * and a scenario number in the fragment arguments, and onCreate reads them back. onCreateDialog
 * inflates the layout, looks up each view through ResourceHelper and draws the image. The caller
 * responds to onRefresh or a wrong answer by calling showCaptcha with new data, which redraws the
 * image in place and keeps the stored scenario.
 */
package com.ss.union.login.sdk.captcha;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ss.union.util.ResourceHelper;
import com.ss.union.core.util.ToastUtils;

public class CaptchaDialogFragment extends DialogFragment {
    private ImageView captchaImage;
    private View changeButton;
    private EditText captchaInput;
    private View cancelButton;
    private View okButton;
    /**
     * Held only in this field, not in the arguments, so an instance rebuilt from its arguments has
     * no callback until setCallback runs; in that case OK just dismisses.
     */
    private CaptchaDialogFragment.CaptchaCallback callback;
    /**
     * Number supplied by the caller and handed back unchanged with each answer in onSubmit.
     */
    private int scenario;
    private String captchaData;

    public static CaptchaDialogFragment newInstance(String captchaData, int scenario, CaptchaDialogFragment.CaptchaCallback callback) {
        CaptchaDialogFragment fragment = new CaptchaDialogFragment();
        Bundle args = new Bundle();
        args.putString("captcha_data", captchaData);
        args.putInt("captcha_scenario", scenario);
        fragment.setArguments(args);
        fragment.setCallback(callback);
        return fragment;
    }

    public void setCallback(CaptchaDialogFragment.CaptchaCallback callback) {
        this.callback = callback;
    }

    public void showCaptcha(String captchaData, String errorMsg) {
        this.loadCaptcha(captchaData, errorMsg, this.scenario);
    }

    /**
     * Until onCreateDialog has bound captchaImage, this only stores the data and scenario;
     * onCreateDialog calls it again afterwards to draw them.
     */
    public void loadCaptcha(String captchaData, String msg, int scenario) {
        this.scenario = scenario;
        this.captchaData = captchaData;
        if (this.captchaImage != null) {
            ViewGroup.LayoutParams params = this.captchaImage.getLayoutParams();

            try {
                byte[] bytes = Base64.decode(this.captchaData, 1);
                // decodeByteArray returns null for bytes that are not an image, so the bitmap call
                // below throws and the catch sets the height to 0; bad Base64 ends up in the catch
                // as well.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                this.captchaImage.setImageBitmap(bitmap);
                if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    params.width = this.getResources().getDimensionPixelSize(ResourceHelper.getInstance().getResourceId("dimen", "capture_image_width"));
                    // Height keeps the bitmap's aspect ratio at the fixed width: a 120x40 image at
                    // a width of 300 px gives 300 * 40 / 120 = 100 px. Multiplying before dividing
                    // avoids losing integer precision.
                    params.height = params.width * bitmap.getHeight() / bitmap.getWidth();
                } else {
                    params.height = 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                params.height = 0;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        // getArguments is non-null only when the instance was built through newInstance or given
        // arguments; otherwise this line throws.
        this.captchaData = args.getString("captcha_data");
        this.scenario = args.getInt("captcha_scenario");
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View view = inflater.inflate(ResourceHelper.getInstance().getResourceId("layout", "input_captcha_dialog"), null);
        this.captchaImage = (ImageView) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "captcha"));
        this.changeButton = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "change_btn"));
        this.captchaInput = (EditText) view.findViewById(ResourceHelper.getInstance().getResourceId("id", "captcha_edit"));
        this.okButton = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "ok"));
        this.okButton.setSelected(true);
        this.cancelButton = view.findViewById(ResourceHelper.getInstance().getResourceId("id", "cancel"));
        // The image view exists only from this point, so the captcha stored in onCreate is drawn
        // now.
        this.loadCaptcha(this.captchaData, "", this.scenario);
        this.changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CaptchaDialogFragment.this.callback != null) {
                    CaptchaDialogFragment.this.callback.onRefresh();
                }
            }
        });
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // OK and Cancel get their listeners in onStart, after onCreateDialog has assigned their
        // fields.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptchaDialogFragment.this.dismiss();
            }
        });
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CaptchaDialogFragment.this.callback != null) {
                    // An empty answer shows a toast and keeps the dialog open. A non-empty answer
                    // goes to onSubmit and the dialog also stays open, so the callback must
                    // dismiss it or show a new captcha.
                    if (TextUtils.isEmpty(CaptchaDialogFragment.this.captchaInput.getText().toString())) {
                        ToastUtils.show(v.getContext(), ResourceHelper.getInstance().getResourceId("string", "error_captcha_empty"));
                    } else {
                        CaptchaDialogFragment.this.callback.onSubmit(CaptchaDialogFragment.this.captchaInput.getText().toString(), CaptchaDialogFragment.this.scenario);
                    }
                } else {
                    CaptchaDialogFragment.this.dismiss();
                }

            }
        });
    }

    public interface CaptchaCallback {
        void onSubmit(String captcha, int scenario);

        void onRefresh();
    }
}
