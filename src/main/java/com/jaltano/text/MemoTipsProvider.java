/*
 * Maps coin codes to the label, message and threshold shown for a coin's memo field. XRP uses a
 * Tag label, and every other coin uses a shared default entry.
 */
package com.jaltano.text;

import android.content.Context;
import android.text.TextUtils;

import com.jaltano.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

import one.big.R;

public class MemoTipsProvider {
  private Map<String, MemoTip> tipsByCoin = new HashMap();
  
  public MemoTipsProvider(Context context) {
    this.tipsByCoin.put("XRP", new MemoTip("Tag", context.getString(R.string.str_tag_marking_tips_message), 22.0D));
    this.tipsByCoin.put("DEFAULT", new MemoTip("Memo", context.getString(R.string.str_marking_tips_message), 0.0D));
  }
  
  public MemoTip getTips(String coin) {
    // Lookup is by the upper-cased code. For example, xrp becomes XRP and gets the Tag tip with
    // threshold 22.0, while null, empty or unknown codes get DEFAULT with 0.0.
    if (TextUtils.isEmpty(coin) || !this.tipsByCoin.containsKey(AppUtils.toUpperCaseUs(coin)))
      return this.tipsByCoin.get("DEFAULT"); 
    return this.tipsByCoin.get(AppUtils.toUpperCaseUs(coin));
  }
  
  public class MemoTip {
    public String tag;
    
    public String message;
    
    public double threshold;
    
    MemoTip(String tag, String message, double threshold) {
      this.tag = tag;
      this.message = message;
      this.threshold = threshold;
    }
  }
}
