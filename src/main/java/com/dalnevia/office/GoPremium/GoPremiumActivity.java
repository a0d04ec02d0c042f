/*
 * Binds the Go Premium layout to the price flow that GoPremium drives. onGoPremiumOnCreate must
 * run first, because it fills the view fields that every other method uses. GoPremium then calls
 * showLoading while prices are requested, and later one of the resetPrices methods. Each
 * resetPrices method only picks which of the three buy buttons is visible and hands off to
 * showButtons. showButtons sets the progress bar, the unavailable notice and all three buttons in
 * one pass, and formatPrice turns a store price into label text.
 */
package com.dalnevia.office.GoPremium;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.office.common.R;
import com.fenlerel.registration2.PriceRequests;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * The Go Premium screen: the promotion's text when one runs, then the store's prices as buy
 * buttons (one-time, monthly, yearly, as GoPremium picks them). While prices load a progress bar
 * shows; when none came, the screen says so and the buttons stay disabled.
 */
public class GoPremiumActivity extends GoPremium
    {
    /**
     * Views found once in onGoPremiumOnCreate; they are null until it has run.
     */
    private View progress;
    private TextView promoText;
    private TextView pricesUnavailable;
    private Button buyOneTime;
    private Button buyMonthly;
    private Button buyYearly;

    @Override
    protected void onGoPremiumOnCreate()
        {
        setContentView(R.layout.go_premium_activity);
        progress = findViewById(R.id.go_premium_progress);
        promoText = (TextView) findViewById(R.id.go_premium_promo_text);
        pricesUnavailable = (TextView) findViewById(R.id.go_premium_prices_unavailable);
        buyOneTime = (Button) findViewById(R.id.go_premium_buy_one_time);
        buyMonthly = (Button) findViewById(R.id.go_premium_buy_monthly);
        buyYearly = (Button) findViewById(R.id.go_premium_buy_yearly);
        buyOneTime.setOnClickListener(new BuyOneTimeClickListener());
        buyMonthly.setOnClickListener(new BuyMonthClickListener());
        buyYearly.setOnClickListener(new BuyYearClickListener());
        }

    /** Prices are asked for once the screen is created (the licence level is known by then). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
        {
        super.onPostCreate(savedInstanceState);
        // Skips the price request when the activity is already finishing, so no load starts for a
        // screen that is going away.
        if (!isFinishing())
            reloadPrices();
        }

    @Override
    protected void showLoading()
        {
        // Hides the unavailable notice and every button, so a previous result doesn't show beside
        // the progress bar.
        progress.setVisibility(View.VISIBLE);
        pricesUnavailable.setVisibility(View.GONE);
        buyOneTime.setVisibility(View.GONE);
        buyMonthly.setVisibility(View.GONE);
        buyYearly.setVisibility(View.GONE);
        }

    @Override
    protected void showPromoViews(String msg)
        {
        promoText.setText(msg);
        promoText.setVisibility(View.VISIBLE);
        }

    @Override
    protected void resetPricesOneTime()
        {
        showButtons(true, false, false);
        }

    @Override
    protected void resetPricesMonthOnly()
        {
        showButtons(false, true, false);
        }

    @Override
    protected void resetPricesYearOnly()
        {
        showButtons(false, false, true);
        }

    @Override
    protected void resetPricesAll()
        {
        showButtons(true, true, true);
        }

    @Override
    protected void resetPricesOneTimeAndMonth()
        {
        showButtons(true, true, false);
        }

    @Override
    protected void resetPricesMonthAndYear()
        {
        showButtons(false, true, true);
        }

    @Override
    protected void resetPricesOneTimeAndYear()
        {
        showButtons(true, false, true);
        }

    private void showButtons(boolean oneTime, boolean month, boolean year)
        {
        progress.setVisibility(View.GONE);
        // The notice follows the inherited _priceLoaded flag, not the buttons passed in, so
        // buttons and the notice can show together.
        pricesUnavailable.setVisibility(_priceLoaded ? View.GONE : View.VISIBLE);
        showButton(buyOneTime, oneTime, R.string.go_premium_buy_one_time, getPriceOneTime());
        showButton(buyMonthly, month, R.string.go_premium_buy_monthly, getPriceMonthly());
        showButton(buyYearly, year, R.string.go_premium_buy_yearly, getPriceYearly());
        }

    /** A button for a period: its label with the price; disabled while there is no price. */
    private void showButton(Button button, boolean shown, int labelId, PriceRequests.Price price)
        {
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        String label = getString(labelId);
        // With a price, the text is the label, a space, the formatted price and then
        // getPriceSuffix for that price; without a price only the label shows.
        button.setText(price != null ? label + " " + formatPrice(price) + getPriceSuffix(price) : label);
        button.setEnabled(price != null);
        }

    static String formatPrice(PriceRequests.Price price)
        {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        try
            {
            // Currency.getInstance throws for a code it doesn't know, and the catch then falls
            // back to the raw amount and code, so an amount 4.99 with code "ABC" gives "4.99 ABC".
            // Otherwise the amount is formatted for the default locale.
            format.setCurrency(Currency.getInstance(price.currency));
            }
        catch (RuntimeException e)
            {
            return price.price + " " + price.currency;
            }
        return format.format(price.price);
        }
    }
