package com.jaltano.test;

import android.os.Bundle;
import android.widget.TextView;

import com.jaltano.JaltanoException;
import com.jaltano.MarketSocketClient;
import com.jaltano.SimpleCallback;
import com.jaltano.activity.BaseActivity;
import com.jaltano.model.TickerPatch;

import java.util.Arrays;
import java.util.List;

import butterknife.ButterKnife;
import one.big.R;

/**
 * A developer screen for the market socket: it subscribes to the tickers of six markets and
 * counts the messages; the button ends that subscription (the socket then sends the unsubscribe).
 * The click is bound by WebSocketTestActivity_ViewBinding.
 */
public class WebSocketTestActivity extends BaseActivity {

    private static final List<String> MARKETS = Arrays.asList(
            "BTC-USDT", "ETH-USDT", "EOS-USDT", "ETH-BTC", "EOS-BTC", "ONE-USDT");

    private SimpleCallback tickerSubscription;
    private TextView statusView;
    private int updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_socket_test);
        ButterKnife.bind(this);
        statusView = findViewById(R.id.socketTestStatus);
        tickerSubscription = MarketSocketClient.getInstance(getApplication()).subscribeTickers(MARKETS,
                new MarketSocketClient.SubscriptionCallback<List<TickerPatch>, TickerPatch>() {
                    @Override
                    public void onSnapshot(List<TickerPatch> tickers) {
                        showStatus("snapshot: " + tickers.size() + " tickers");
                    }

                    @Override
                    public void onUpdate(TickerPatch ticker) {
                        updates++;
                        showStatus("updates: " + updates);
                    }

                    @Override
                    public void onError(JaltanoException e) {
                        showStatus("error: " + e.getMessage());
                    }
                });
    }

    private void showStatus(String text) {
        runOnUiThread(() -> statusView.setText(text));
    }

    void onClickUnsubscribe6() {
        if (tickerSubscription != null) {
            tickerSubscription.onFinish();
            tickerSubscription = null;
            showStatus("unsubscribed");
        }
    }

    @Override
    protected void onDestroy() {
        onClickUnsubscribe6();
        super.onDestroy();
    }
}
