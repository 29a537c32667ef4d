/*
 * Receives WeChat OpenSDK results routed to the pay entry point. For a merchant-transfer
 * confirmation returned through an open-business-view request, it shows a toast for success,
 * cancellation or failure. Every response, whatever its type, finishes the activity.
 */
package com.raldetra.print.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created without the extra true argument that the login entry passes.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // There is no guard flag here, so each new intent goes to the SDK and may show another
        // toast.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq type=" + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp type=" + resp.getType() + ", errCode=" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW
                && resp instanceof WXOpenBusinessView.Resp) {
            WXOpenBusinessView.Resp openResp = (WXOpenBusinessView.Resp) resp;
            // Other business types show no toast but still reach finish().
            if ("requestMerchantTransfer".equals(openResp.businessType)) {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    Toast.makeText(this, "收款确认成功", Toast.LENGTH_SHORT).show();
                } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    Toast.makeText(this, "已取消收款确认", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "收款确认失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
        finish();
    }
}
