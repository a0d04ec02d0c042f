/*
 * Provides a fullscreen debug dialog for creating, listing and selecting test payment records,
 * each stored as one JSON file in a folder on external storage. loadPayments and savePayment
 * convert between PaymentRecord and those files, reloadList hands the loaded records to
 * PaymentAdapter, and tapping a row calls selectPayment, which copies that record back into the
 * edit fields. The edit fields hold three dates as text in dateFormat: the payment date (saved as
 * the server valid-from), the device valid-from, and a device valid-to that updateValidTo derives
 * by adding the spinner's period through addPeriod. The date and time pickers share one pair of
 * callbacks, so editingPaymentDate must be set before a picker opens to tell them which field to
 * change. Other buttons switch a test premium state on PremiumManager or start a sync.
 */
package com.fenlerel.registration2;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.mb.login.LoginPrefs;
import com.mb.mon.MonetizationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.awt.Color;
import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.office.common.R;
import com.dalnevia.office.ui.FullscreenDialog;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.compress.utils.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebugPaymentsDialog extends FullscreenDialog implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener, AdapterView.OnItemSelectedListener, FullscreenDialog.ConfirmListener
{
    /**
     * Payment record extended with a device-side validity window, persisted under the JSON keys
     * validIntFrom and validIntTo; a null bound is shown as the infinite text in the list.
     */
    public static final class PaymentRecord extends Payments.PaymentIn
    {
        public Date deviceFrom;
        public Date deviceTo;
    }

    /**
     * List adapter over the dialog's payments list; it reads the outer selectedIndex on each bind,
     * so a change of selection needs notifyDataSetChanged to repaint the highlight.
     */
    public final class PaymentAdapter extends ArrayAdapter<PaymentRecord>
    {
        public PaymentAdapter(Context context, ArrayList<PaymentRecord> payments)
        {
            // order_id is the text view the base adapter fills from toString, but getView
            // overwrites it with the order id straight after.
            super(context, R.layout.debug_payment_list_item, R.id.order_id, payments);
        }

        @Override
        public final View getView(final int position, View view, ViewGroup parent)
        {
            // Reuses or inflates the row through the base class, then sets all six text views, so
            // a recycled row keeps no text from its previous item.
            view = super.getView(position, view, parent);

            PaymentRecord payment = getItem(position);
            ((TextView) view.findViewById(R.id.order_id)).setText(Html.fromHtml("<b>Order:</b><br/>" + payment.getId()));
            ((TextView) view.findViewById(R.id.product_id)).setText(Html.fromHtml("<b>InAppItemId:</b><br/>" + payment.getInAppItemId()));
            // Null server or device dates are shown as the infinite text instead of a formatted
            // date.
            String serverFromStr = payment.getValidFrom() != null ? dateFormat.format(payment.getValidFrom()) : infiniteText;
            ((TextView) view.findViewById(R.id.purchase_time)).setText(Html.fromHtml("<b>server from:</b><br/>" + serverFromStr));
            String serverToStr = payment.getValidTo() != null ? dateFormat.format(payment.getValidTo()) : infiniteText;
            ((TextView) view.findViewById(R.id.purchase_time_to)).setText(Html.fromHtml("<b>server to:</b><br/>" + serverToStr));

            String deviceFromStr = payment.deviceFrom != null ? dateFormat.format(payment.deviceFrom) : infiniteText;
            ((TextView) view.findViewById(R.id.purchase_time_int)).setText(Html.fromHtml("<b>device from:</b><br/>" + deviceFromStr));
            String deviceToStr = payment.deviceTo != null ? dateFormat.format(payment.deviceTo) : infiniteText;
            ((TextView) view.findViewById(R.id.purchase_time_int_to)).setText(Html.fromHtml("<b>device to:</b><br/>" + deviceToStr));

            // Rows alternate between two background colors by even or odd position; the selected
            // row subtracts 0x404000 from its color, lowering red and green by 0x40 each, so
            // 0xFFFFFFFF becomes 0xFFBFBFFF.
            boolean selected = selectedIndex == position;
            int color;
            if (selected)
                color = (position % 2 == 0 ? Color.evenRowBackground._argb : Color.oddRowBackground._argb) - 0x404000;
            else
                color = position % 2 == 0 ? Color.evenRowBackground._argb : Color.oddRowBackground._argb;
            view.setBackgroundColor(color);

            // A new listener is attached on each bind so the captured position matches the row now
            // shown; taps select through selectPayment rather than through the ListView's own item
            // click.
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selectPayment(position);
                }
            });
            return view;
        }

        /**
         * Every row reports as enabled, so the ListView treats all rows as tappable.
         */
        @Override
        public final boolean isEnabled(int position)
        {
            return true;
        }

        @Override
        public final boolean areAllItemsEnabled()
        {
            return true;
        }
    }

    private View refreshIdButton;
    private Button generateNewButton;
    private Button generateNextButton;
    private Button toggleButton;
    private Button clearButton;
    private ListView paymentList;
    private Button saveButton;
    private EditText idEdit;
    private Spinner periodSpinner;
    private TextView validFromText;
    private TextView validToText;
    private TextView dateText;
    private Spinner inAppSpinner;
    private Button changeDateTimeButton;
    private Button changeDateButton;
    private Button validFromTimeButton;
    private Button validFromDateButton;
    /**
     * Backing list shared by reference with the current PaymentAdapter; reloadList refills it in
     * place and selectPayment indexes into it.
     */
    private ArrayList<PaymentRecord> payments = new ArrayList<>();
    /**
     * Position of the highlighted row, -1 for none; the adapter reads it on each getView.
     */
    private int selectedIndex = -1;
    /**
     * True when a picker was opened for the payment date, false for the device valid-from;
     * onTimeSet and onDateSet read it to choose their target field.
     */
    private boolean editingPaymentDate = false;
    /**
     * Shared format for every date shown or parsed here, to the second in the default time zone;
     * text that does not match, such as the infinite text or error, fails to parse and becomes
     * null.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    static String infiniteText = "infinite";

    /**
     * Cached folder for the .payment files; stays null until the folder exists or can be created.
     */
    private static File paymentsDir;

    public DebugPaymentsDialog(Context context)
    {
        super(context);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        // Builds the dialog: inflates the layout, finds and wires every control, loads the saved
        // records and applies the debug premium lock.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.debug_payments, null);
        setTitle("Payments");
        // The confirm action starts a sync through onConfirm.
        showConfirm("sync now", this);
        setContentView(v);
        super.onCreate(savedInstanceState);

        paymentList = findViewById(R.id.saved_payments);

        idEdit = findViewById(R.id.payment_id);
        periodSpinner = findViewById(R.id.payment_period);
        inAppSpinner = findViewById(R.id.payment_in_app);
        validFromText = findViewById(R.id.payment_valid_from);
        validToText = findViewById(R.id.payment_valid_to);

        changeDateTimeButton = findViewById(R.id.payment_date_change_time);
        changeDateButton = findViewById(R.id.payment_date_change_date);
        validFromTimeButton = findViewById(R.id.payment_valid_from_change_time);
        validFromDateButton = findViewById(R.id.payment_valid_from_change_date);

        dateText = findViewById(R.id.payment_date);
        generateNextButton = (Button) findViewById(R.id.payment_generate_next);
        generateNewButton = (Button) findViewById(R.id.payment_generate_new);
        saveButton = (Button) findViewById(R.id.payment_save_sd);
        toggleButton = (Button) findViewById(R.id.toggle_premium);
        clearButton = (Button) findViewById(R.id.clear_premium);
        refreshIdButton = findViewById(R.id.payment_id_refresh);

        // The dialog itself handles both spinners and every button, telling them apart by identity
        // in onClick.
        periodSpinner.setOnItemSelectedListener(this);
        inAppSpinner.setOnItemSelectedListener(this);
        generateNewButton.setOnClickListener(this);
        toggleButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        generateNextButton.setOnClickListener(this);
        refreshIdButton.setOnClickListener(this);
        changeDateTimeButton.setOnClickListener(this);
        changeDateButton.setOnClickListener(this);
        validFromTimeButton.setOnClickListener(this);
        validFromDateButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // These start disabled until there is something to act on: showPaymentDate enables the
        // payment-date pickers, updateValidTo the valid-from pickers, updateGenerateButton the
        // next button, and the text watcher the save button.
        changeDateTimeButton.setEnabled(false);
        changeDateButton.setEnabled(false);
        validFromTimeButton.setEnabled(false);
        validFromDateButton.setEnabled(false);
        saveButton.setEnabled(false);
        generateNextButton.setEnabled(false);

        idEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Saving needs a non-empty id; the watcher also runs for ids set by the generate
                // buttons and by selectPayment.
                saveButton.setEnabled(idEdit.getText().toString().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        reloadList();
        // Starts at a five-minute period: 5 * 60 * 1000 ms is 5 minutes, which periodToIndex maps
        // to index 5 - 1 = 4.
        periodSpinner.setSelection(periodToIndex(5 * 60 * 1000));

        // Test product ids offered for new records; the first is the bare prefix, which the save
        // branch of onClick completes with the selected period text.
        String[] allInAppItemId = new String[]{
                "com.dalnevia.office.premium.test.",
                "com.dalnevia.office.premium.test.default",
                "com.dalnevia.office.premium.test.personal",
                "com.dalnevia.office.premium.test.group",
                "com.dalnevia.office.premium.test.business",
                "com.dalnevia.office.premium.test.personal-no-fonts-and-addons",
                "com.dalnevia.office.premium.test.group-no-fonts-and-addons",
                "com.dalnevia.office.premium.test.business-no-fonts-and-addons",
                "com.dalnevia.office.premium.test.premium-one-off",
                "com.dalnevia.office.premium.test.pro-one-off"};

        inAppSpinner.setAdapter(new ArrayAdapter<String>(inAppSpinner.getContext(),
                android.R.layout.simple_list_item_1, allInAppItemId));

        // State 12, the same value the toggle passes to setState, relabels the toggle and locks
        // syncing, row selection and creating records.
        if (PremiumManager.getInstance().premiumState == 12)
        {
            toggleButton.setText("Unset DEBUG Premium");
            setConfirmEnabled(false);
            paymentList.setEnabled(false);
            idEdit.setEnabled(false);
            refreshIdButton.setEnabled(false);
            generateNewButton.setEnabled(false);
            periodSpinner.setEnabled(false);
            inAppSpinner.setEnabled(false);
        }

        // Clearing is offered only while PremiumManager reports premium.
        clearButton.setEnabled(PremiumManager.getInstance().isPremium());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Resolves the payments folder once and caches it in a static; if the folder is missing and
     * mkdir fails, the cache stays null, so later calls try again and every caller must check
     * paymentsDir for null.
     */
    private static void ensurePaymentsDir()
    {
        if (paymentsDir != null)
            return;

        File sdCard = Environment.getExternalStorageDirectory();
        File payments = new File(sdCard, "MSConnectPayments");
        if (!payments.exists() && !payments.mkdir())
        {
            if (PremiumManager.debug)
            {
                // Shown only when PremiumManager.debug is set, and posted through
                // AppContext.handler with the application context, as this static method has no
                // dialog of its own.
                AppContext.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(AppContext.get(), "Error loading MSConnectPayments", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }
        paymentsDir = payments;
    }

    /**
     * Maps a span in milliseconds to a period spinner index by whole minutes: 0 gives 18, 1 to 5
     * minutes give minutes - 1, up to 60 give minutes / 5 + 3, under 32 days give 16, longer gives
     * 17. For 60 minutes that is 60 / 5 + 3 = 15; integer division means 59999 ms counts as 0
     * minutes and gives 18.
     */
    private static int periodToIndex(long incr)
    {
        int ret;
        incr /= 60 * 1000;  // minutes
        if (incr == 0)
            ret = 18;
        else if (incr <= 5)
            ret = (int) incr - 1;
        else if (incr <= 60)
            ret = (int) (incr / 5) + 3;
        else if (incr < 32 * 24 * 60)
            ret = 16;
        else
            ret = 17;
        return ret;
    }

    /**
     * Appends the accepted records from every .payment file in the payments folder; nothing is
     * added when the folder is unavailable or cannot be listed. A file that fails to read or parse
     * is logged and keeps whatever fields were set before the failure, then passes through the
     * same filter as the rest.
     */
    public static void loadPayments(ArrayList<PaymentRecord> list)
    {
        ensurePaymentsDir();

        if (paymentsDir == null)
            return;

        File[] files = paymentsDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.endsWith(".payment");
            }
        });

        // listFiles returns null when the folder cannot be read.
        if (files == null)
            return;

        for (File file : files)
        {
            PaymentRecord payment = new PaymentRecord();
            try
            {
                FileInputStream fis = new FileInputStream(file);
                String s = new String(IOUtils.toByteArray(fis));
                // Every key is optional; a missing one leaves the field null.
                JSONObject json = new JSONObject(s);
                if (json.has("id"))
                    payment.setId(json.getString("id"));
                if (json.has("inAppItemId"))
                    payment.setInAppItemId(json.getString("inAppItemId"));
                if (json.has("origin"))
                    payment.setOrigin(json.getString("origin"));
                if (json.has("product"))
                    payment.setProduct(json.getString("product"));

                // One Calendar is reused for all four timestamps; each getTime returns a new Date,
                // so the stored values stay independent.
                Calendar calendar = Calendar.getInstance();
                if (json.has("validFrom"))
                {
                    calendar.setTimeInMillis(json.getLong("validFrom"));
                    payment.setValidFrom(calendar.getTime());
                }
                if (json.has("validTo"))
                {
                    calendar.setTimeInMillis(json.getLong("validTo"));
                    payment.setValidTo(calendar.getTime());
                }

                if (json.has("validIntFrom"))
                {
                    calendar.setTimeInMillis(json.getLong("validIntFrom"));
                    payment.deviceFrom = calendar.getTime();
                }
                if (json.has("validIntTo"))
                {
                    calendar.setTimeInMillis(json.getLong("validIntTo"));
                    payment.deviceTo = calendar.getTime();
                }
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Records without a non-empty id or without an item id are dropped; the rest are kept
            // when the item id has the test prefix, or for any item id when debug is set and
            // RegistrationUtils reports a test environment.
            if (payment.getId() != null && payment.getId().length() > 0
                    && payment.getInAppItemId() != null)
            {
                if (payment.getInAppItemId().startsWith("com.dalnevia.office.premium.test.")
                        || PremiumManager.debug && RegistrationUtils.isTestEnvironment())
                    list.add(payment);
            }
        }
    }

    /**
     * Rebuilds the list from disk and installs a new adapter over the same ArrayList;
     * selectedIndex is left unchanged.
     */
    private void reloadList()
    {
        payments.clear();
        loadPayments(payments);
        PaymentAdapter adapter = new PaymentAdapter(getContext(), payments);
        paymentList.setAdapter(adapter);
    }

    /**
     * Writes the record as JSON to <id>.payment, replacing any file with the same id; dates are
     * stored as epoch milliseconds and null dates are left out. Nothing is written when the folder
     * is unavailable, and a file that cannot be opened is skipped without a message.
     */
    public static void savePayment(PaymentRecord record)
    {
        ensurePaymentsDir();

        if (paymentsDir == null)
            return;

        File file = new File(paymentsDir, record.getId() + ".payment");
        JSONObject json = new JSONObject();
        try
        {
            json.put("id", record.getId());
            json.put("inAppItemId", record.getInAppItemId());
            // org.json's put removes the key when the value is null, so a null origin or product
            // is not stored.
            json.put("origin", record.getOrigin());
            json.put("product", record.getProduct());
            if (record.getValidFrom() != null)
                json.put("validFrom", record.getValidFrom().getTime());
            if (record.getValidTo() != null)
                json.put("validTo", record.getValidTo().getTime());
            if (record.deviceFrom != null)
                json.put("validIntFrom", record.deviceFrom.getTime());
            if (record.deviceTo != null)
                json.put("validIntTo", record.deviceTo.getTime());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            // PrintWriter on a File creates the file or truncates an existing one.
            PrintWriter out = new PrintWriter(file);
            out.write(json.toString());
            out.close();
        } catch (FileNotFoundException e)
        {
        }
    }

    @Override
    public final void onConfirm()
    {
        // Prepares monetization data, clears the pending-sync flag and forces a sync through
        // PremiumManager before telling the user it started.
        MonetizationUtils.prepareSync();
        LoginPrefs.setSyncPending(false);
        PremiumManager.getInstance().sync(true);
        Toast.makeText(getContext(), R.string.data_sync_started, Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onClick(View v)
    {
        // Each branch tests the clicked view on its own rather than in an else-if chain; the
        // toggle and clear branches dismiss the dialog afterwards.
        if (v == toggleButton)
        {
            // Without premium the toggle sets test premium; with premium it writes state 12.
            if (!PremiumManager.getInstance().isPremium())
            {
                PremiumManager.getInstance().setTestPremium();
                Toast.makeText(AppContext.get(), "Test premium set", Toast.LENGTH_SHORT).show();
            } else
            {
                PremiumManager.getInstance().setState(12);
                Toast.makeText(AppContext.get(), "Test premium unset", Toast.LENGTH_SHORT).show();
            }
            dismiss();
        }

        if (v == clearButton)
        {
            // Passes the manager's current premiumState back to setState.
            if (PremiumManager.getInstance().isPremium())
            {
                PremiumManager pm = PremiumManager.getInstance();
                pm.setState(pm.premiumState);
                Toast.makeText(AppContext.get(), "Premium unset", Toast.LENGTH_SHORT).show();
            }
            dismiss();
        }

        if (v == refreshIdButton)
        {
            // New ids are the MSC. prefix followed by a random UUID.
            UUID guid = UUID.randomUUID();
            idEdit.setText("MSC." + guid.toString());
        }

        if (v == generateNewButton)
        {
            // Starts a fresh record at the current time: payment date and valid-from both become
            // now, and updateValidTo derives valid-to from the selected period.
            UUID guid = UUID.randomUUID();
            idEdit.setText("MSC." + guid.toString());
            Calendar calendar = Calendar.getInstance();
            showPaymentDate(calendar.getTime());
            validFromText.setText(dateFormat.format(calendar.getTime()));
            updateValidTo();
        }

        if (v == generateNextButton)
        {
            // Chains a follow-on record: the new valid-from and payment date are the old
            // valid-from plus one period, so a valid-from of 10:00 with a period ending in
            // 15minute gives 10:15. Nothing changes when valid-from does not parse or the period
            // has no end.
            Date date = parseDate(validFromText);
            if (date != null)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                boolean infinite = addPeriod(calendar, periodSpinner.getSelectedItem().toString());

                if (!infinite)
                {
                    UUID guid = UUID.randomUUID();
                    idEdit.setText("MSC." + guid.toString());
                    showPaymentDate(calendar.getTime());
                    validFromText.setText(dateFormat.format(calendar.getTime()));
                    updateValidTo();
                }
            }
        }

        // Opens a picker seeded from the payment date, and editingPaymentDate makes the shared
        // callbacks write back into dateText; an unparsable date opens nothing.
        if (v == changeDateTimeButton || v == changeDateButton)
        {
            Date date;
            try
            {
                date = dateFormat.parse(dateText.getText().toString());
            } catch (ParseException e)
            {
                date = null;
            }
            if (date == null)
                return;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            editingPaymentDate = true;

            if (v == changeDateTimeButton)
            {
                // The time picker runs in 24-hour mode, matching the HH in dateFormat.
                DialogUtils.show(new TimePickerDialog(getContext(), this,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true));
            } else if (v == changeDateButton)
            {
                DatePickerDialog dlg = new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                DialogUtils.show(dlg);
            }
        }

        // Same as the payment-date pickers but for the device valid-from, with editingPaymentDate
        // cleared so the callbacks also recompute valid-to.
        if (v == validFromDateButton || v == validFromTimeButton)
        {
            Date date;
            try
            {
                date = dateFormat.parse(validFromText.getText().toString());
            } catch (ParseException e)
            {
                date = null;
            }
            if (date == null)
                return;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            editingPaymentDate = false;
            if (v == validFromTimeButton)
            {
                DialogUtils.show(new TimePickerDialog(getContext(), this,
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true));
            } else if (v == validFromDateButton)
            {
                DatePickerDialog dlg = new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                DialogUtils.show(dlg);
            }
        }

        if (v == saveButton)
        {
            // The duplicate check compares the exact id text against the loaded list only.
            for (PaymentRecord p : payments)
            {
                if (idEdit.getText().toString().equals(p.getId()))
                {
                    Toast.makeText(getContext(), "This payment already exists", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The device window comes from the valid-from and valid-to texts and the server window
            // from the payment date plus the selected period; text showing infinite or error fails
            // to parse and is stored as null.
            PaymentRecord record = new PaymentRecord();
            record.setId(idEdit.getText().toString());
            Date date;
            try
            {
                date = dateFormat.parse(validFromText.getText().toString());
            } catch (Exception e)
            {
                date = null;
            }
            record.deviceFrom = date;

            try
            {
                date = dateFormat.parse(validToText.getText().toString());
            } catch (Exception e)
            {
                date = null;
            }
            record.deviceTo = date;

            try
            {
                date = dateFormat.parse(dateText.getText().toString());
            } catch (Exception e)
            {
                date = null;
            }
            record.setValidFrom(date);

            if (date != null)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                boolean infinite = addPeriod(calendar, periodSpinner.getSelectedItem().toString());

                // An unending period leaves the server valid-to null.
                if (!infinite)
                    record.setValidTo(calendar.getTime());
            }

            String inAppItemId = inAppSpinner.getSelectedItem().toString();
            // The bare prefix item is completed with the period item's text, so a period ending in
            // 1hour yields the prefix followed by that text; any other item is saved as selected.
            inAppItemId = "com.dalnevia.office.premium.test.".equals(inAppItemId) ?
                    inAppItemId + periodSpinner.getSelectedItem().toString() : inAppItemId;
            record.setInAppItemId(inAppItemId);
            DebugPaymentsDialog.savePayment(record);
            reloadList();
            // Selects the last row of the reloaded list.
            selectPayment(payments.size() - 1);
        }
    }

    /**
     * Highlights row pos and copies its record into the edit fields. Does nothing while the list
     * is disabled; an out-of-range pos still repaints the rows but leaves the fields unchanged.
     */
    private void selectPayment(int pos)
    {
        if (!paymentList.isEnabled())
            return;

        selectedIndex = pos;
        if (selectedIndex >= 0)
        {
            paymentList.setSelection(selectedIndex);
        }

        PaymentAdapter ad = (PaymentAdapter) paymentList.getAdapter();
        ad.notifyDataSetChanged();
        if (selectedIndex < 0 || selectedIndex >= payments.size())
            return;
        PaymentRecord p = payments.get(selectedIndex);
        idEdit.setText(p.getId());
        showPaymentDate(p.getValidFrom());

        if (p.deviceFrom != null)
            validFromText.setText(dateFormat.format(p.deviceFrom));
        else
            validFromText.setText(infiniteText);

        if (p.deviceTo != null)
            validToText.setText(dateFormat.format(p.deviceTo));
        else
            validToText.setText(infiniteText);

        // The period is recovered from the server window; a missing bound gives 0, which maps to
        // index 18, and a 30-minute span maps to 30 / 5 + 3 = 9.
        long diff;
        if (p.getValidTo() == null || p.getValidFrom() == null)
            diff = 0;
        else
            diff = p.getValidTo().getTime() - p.getValidFrom().getTime();
        int index = periodToIndex(diff);
        // When the index differs from the current one, the spinner reports a selection and
        // onItemSelected recomputes valid-to from valid-from and the new period.
        periodSpinner.setSelection(index);
    }

    /**
     * Sets valid-to to valid-from plus the selected period, or to the infinite text for an
     * unending one, then enables the valid-from pickers and refreshes the next button. If
     * valid-from does not parse, valid-to shows error and the buttons are not touched.
     */
    private void updateValidTo()
    {
        Date old = parseDate(validFromText);
        if (old != null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(old);
            boolean infinite = addPeriod(calendar, periodSpinner.getSelectedItem().toString());

            if (infinite)
                validToText.setText(infiniteText);
            else
                validToText.setText(dateFormat.format(calendar.getTime()));

            validFromDateButton.setEnabled(true);
            validFromTimeButton.setEnabled(true);
            updateGenerateButton();
        } else
        {
            validToText.setText("error");
        }
    }

    // Advances the calendar by the period the product name ends with; returns true when the period has no end.
    private static boolean addPeriod(Calendar calendar, String product)
    {
        boolean infinite = false;
        // Order matters for these suffix tests: 15minute, 25minute and the other spans ending in 5
        // are checked before 5minute, because each of them also ends with 5minute and would
        // otherwise add only 5 minutes.
        if (product.endsWith("1minute"))
            calendar.add(Calendar.MINUTE, 1);
        else if (product.endsWith("2minute"))
            calendar.add(Calendar.MINUTE, 2);
        else if (product.endsWith("3minute"))
            calendar.add(Calendar.MINUTE, 3);
        else if (product.endsWith("4minute"))
            calendar.add(Calendar.MINUTE, 4);
        else if (product.endsWith("15minute"))
            calendar.add(Calendar.MINUTE, 15);
        else if (product.endsWith("25minute"))
            calendar.add(Calendar.MINUTE, 25);
        else if (product.endsWith("35minute"))
            calendar.add(Calendar.MINUTE, 35);
        else if (product.endsWith("45minute"))
            calendar.add(Calendar.MINUTE, 45);
        else if (product.endsWith("55minute"))
            calendar.add(Calendar.MINUTE, 55);
        else if (product.endsWith("5minute"))
            calendar.add(Calendar.MINUTE, 5);
        else if (product.endsWith("10minute"))
            calendar.add(Calendar.MINUTE, 10);
        else if (product.endsWith("20minute"))
            calendar.add(Calendar.MINUTE, 20);
        else if (product.endsWith("30minute"))
            calendar.add(Calendar.MINUTE, 30);
        else if (product.endsWith("40minute"))
            calendar.add(Calendar.MINUTE, 40);
        else if (product.endsWith("50minute"))
            calendar.add(Calendar.MINUTE, 50);
        else if (product.endsWith("1hour"))
            calendar.add(Calendar.HOUR, 1);
        else if (product.endsWith("monthly"))
            calendar.add(Calendar.MONTH, 1);
        else if (product.endsWith("yearly"))
            calendar.add(Calendar.YEAR, 1);
        else
            infinite = true;

        return infinite;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Any change of period or product recomputes valid-to and the next button's state.
        updateValidTo();
        updateGenerateButton();
    }

    private void updateGenerateButton()
    {
        Date old = parseDate(validFromText);
        // Next is enabled only when valid-from parses and the period is not at index 18, the index
        // periodToIndex gives for a span of 0.
        generateNextButton.setEnabled(old != null
                && periodSpinner.getSelectedItemPosition() != 18);
    }

    private static Date parseDate(TextView validFromText)
    {
        // Parses any text view's content with dateFormat, returning null instead of throwing;
        // callers pass dateText as well as validFromText.
        Date date;
        try
        {
            date = dateFormat.parse(validFromText.getText().toString());
        } catch (ParseException e)
        {
            date = null;
        }
        return date;
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute)
    {
        // Replaces hour and minute in the field chosen by editingPaymentDate, keeping its date and
        // seconds; an unparsable field is overwritten with error.
        TextView textView = editingPaymentDate ? dateText : validFromText;
        Date old = parseDate(textView);
        if (old == null)
        {
            textView.setText("error");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(old);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // For the payment date only that field changes; for valid-from the payment date is set to
        // the same moment and valid-to is recomputed.
        if (editingPaymentDate)
            showPaymentDate(calendar.getTime());
        else
        {
            validFromText.setText(dateFormat.format(calendar.getTime()));
            showPaymentDate(calendar.getTime());
            updateValidTo();
        }
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
    {
        // Same as onTimeSet for year, month and day; month is zero-based in both DatePicker and
        // Calendar, so it passes straight through.
        TextView textView = editingPaymentDate ? dateText : validFromText;
        Date old = parseDate(textView);
        if (old == null)
        {
            textView.setText("error");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(old);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (editingPaymentDate)
            showPaymentDate(calendar.getTime());
        else
        {
            validFromText.setText(dateFormat.format(calendar.getTime()));
            showPaymentDate(calendar.getTime());
            updateValidTo();
        }
    }

    private void showPaymentDate(Date date)
    {
        // A null date clears the field and disables its pickers, so they are only offered when
        // there is a date to edit.
        if (date != null)
        {
            dateText.setText(dateFormat.format(date));
            changeDateButton.setEnabled(true);
            changeDateTimeButton.setEnabled(true);
        } else
        {
            dateText.setText("");
            changeDateButton.setEnabled(false);
            changeDateTimeButton.setEnabled(false);
        }
    }
}
