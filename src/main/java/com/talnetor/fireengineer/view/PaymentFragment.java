package com.talnetor.fireengineer.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talnetor.fireengineer.R;
import com.talnetor.fireengineer.common.Constants;
import com.talnetor.fireengineer.common.Fragment;
import com.talnetor.fireengineer.common.TipsDialog;

public class PaymentFragment extends Fragment {
    private WebView webView;
    private TipsDialog tipsDialog;
    private int windowWidth;

    @Override
    protected void initArgs(Bundle bundle) {
        windowWidth = bundle.getInt(Constants.KEY_WINDOW_WIDTH,0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.payment_fragment;
    }

    @Override
    protected void initWidget(View root) {
        webView = root.findViewById(R.id._web);
        ProgressBar progressBar = root.findViewById(R.id._loading_progress);
        root.findViewById(R.id._back_view).setOnClickListener(view -> notifyFinish());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WeChat pay links are handed to the WeChat app
                if(url.startsWith("weixin://wap/pay")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                        root.postDelayed(() -> notifyFinish(),4500);
                    }catch (Exception e){
                        if(tipsDialog == null){
                            tipsDialog = new TipsDialog((ViewGroup) root,"请您安装微信后再试_(:_」∠)_",windowWidth);
                            tipsDialog.setHideCallback(() -> {
                                notifyFinish();
                            });
                        }
                        tipsDialog.show();
                    }
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(100 == newProgress){
                    progressBar.setVisibility(View.GONE);
                }else {
                    progressBar.setProgress(newProgress);
                }
            }
        });
    }

    @Override
    protected void initData() {
        webView.loadUrl("http://pay.example:8082/fireEngineer/admin/jsp/pays.jsp?userId="+Constants.USER_ID);
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }
}
