/*
 * Opens WeChat's business view with the merchant-transfer type so the user can confirm a transfer
 * described by the caller-supplied package string. It returns null when the request was sent and a
 * user-facing message otherwise. Any exception is logged and turned into that same message.
 */
package com.raldetra.print.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Opens WeChat's merchant-transfer confirmation page. */
public final class WeChatTransferManager {
  private static final String TAG = "WeChatTransferManager";
  private static final String BUSINESS_TYPE = "requestMerchantTransfer";

  private WeChatTransferManager() {
  }

  @Nullable
  public static String launchConfirmPage(Context context, String transferPackage) {
    try {
      IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(),
          "YOUR_WECHAT_APP_ID", true);
      api.registerApp("YOUR_WECHAT_APP_ID");
      if (!api.isWXAppInstalled()) return "请先安装微信客户端";
      // Installs whose reported supported-API level is below this threshold get an upgrade message
      // instead of a request.
      if (api.getWXAppSupportAPI() < 0x25020500) {
        return "当前微信版本过低，请升级微信后确认收款";
      }
      WXOpenBusinessView.Req request = new WXOpenBusinessView.Req();
      request.businessType = BUSINESS_TYPE;
      // Only the package value is URL-encoded, since it is embedded in the query string alongside
      // the fixed merchant and app ids.
      request.query = "mchId=" + "YOUR_MCH_ID"
          + "&appId=" + "YOUR_WECHAT_APP_ID"
          + "&package=" + URLEncoder.encode(transferPackage, StandardCharsets.UTF_8.name());
      boolean sent = api.sendReq(request);
      Log.d(TAG, "launch merchant transfer confirmation, sent=" + sent);
      return sent ? null : "微信收款确认页拉起失败，请重试";
    } catch (Exception error) {
      Log.e(TAG, "launch merchant transfer confirmation failed", error);
      return "微信收款确认页拉起失败，请重试";
    }
  }
}
