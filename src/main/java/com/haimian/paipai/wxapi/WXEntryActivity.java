/*
 * Receives WeChat's callback intents. onCreate passes the intent to an IWXAPI built for the stored
 * app id, which calls back onResp, and the activity then finishes at once without showing
 * anything. Only a successful login response is kept, by storing its code in
 * CodeTable.defaultCode; refused logins and share results are dropped.
 */
package com.haimian.paipai.wxapi;

import android.app.Activity;
import android.os.Bundle;

import app.share.constants.CodeTable;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// WeChat's answer: a granted login leaves its code for the page (FitstActivity.onResume)
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, CodeTable.wxAppId, true).handleIntent(getIntent(), this);
        finish();
    }

    public void onReq(BaseReq req) {
    }

    public void onResp(BaseResp resp) {
        // Both the response type and ERR_OK are required, so a denied or cancelled login leaves
        // defaultCode as it was.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            CodeTable.defaultCode = new CodeTable.Code(1, ((SendAuth.Resp) resp).code);
        }
    }
}
