/*
 * A calculator screen that edits one amount and hands it back to the activity that launched it.
 * Every keypad click arrives in onClick, which sends digits through addNumber, operators through
 * setState and Calculate, and memory, percent, sign, square and reciprocal keys straight into the
 * fields. currentAmount (the number being typed), resultAmount (the accumulated result),
 * operation, state, bDot and zeroShift together form the entry state, and the handlers read and
 * write them in place; onSaveInstanceState and onCreate carry them across recreation. The
 * launching intent supplies the starting amount and identifiers, and OnDoneClick sends those
 * identifiers back with the final amount through setResult before finishing.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.utils.BaseActivity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class ActivityCalculator extends BaseActivity implements View.OnClickListener {

    /**
     * Formats with a '.' separator under Locale.US, with no grouping and up to ten fraction
     * digits; the same object parses typed text back, so displayed strings and parsed values rely
     * on this one format.
     */
    private NumberFormat numberFormatter;
    /**
     * The operand being typed or recalled; a value of 0 with zeroShift 0 and bDot false counts as
     * "nothing typed yet" in getCurrentAmountString.
     */
    private double currentAmount;
    /**
     * The running result that pending operations are applied to, and the value the done paths
     * usually return.
     */
    private double resultAmount;
    /**
     * Count of zeros typed after the decimal point that the formatter would drop. For example,
     * typing 2.00 leaves currentAmount 2.0 and zeroShift 2, so the display can be rebuilt as
     * "2.00".
     */
    private int zeroShift;
    private char operation;
    /**
     * True once the dot key has been pressed and no fraction digit has followed yet, so the
     * display keeps a trailing '.'.
     */
    private boolean bDot;
    /**
     * Holds one of ST_OPER, ST_VALUE or ST_RESULT; it decides whether the next digit starts a new
     * number and whether Calculate has work to do.
     */
    private char state;
    private static final char OP_None = 0;
    private static final char OP_Div = 1;
    private static final char OP_Mult = 2;
    private static final char OP_Minus = 3;
    private static final char OP_Add = 4;
    private TextView operationText;
    private TextView resultText;
    private TextView memoText;
    private static final char ST_OPER = 0; // выбрана операция
    private static final char ST_VALUE = 1; // текущее число
    private static final char ST_RESULT = 2; // рассчитанное значение
    /**
     * Static, so the memory register lives on across instances of this screen in the same process;
     * it is not written to the saved bundle.
     */
    private static double calculatorMemory = 0.0;
    /**
     * Used only to echo the value back in the result intent; it does not affect any calculation.
     */
    private long mCurrencyID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Формат для ввода нового значения
        numberFormatter = NumberFormat.getInstance(Locale.US);
        numberFormatter.setGroupingUsed(false);
        numberFormatter.setMaximumFractionDigits(10);
        setContentView(R.layout.activity_calculator);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.inflateMenu(R.menu.activity_calculator);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The menu action first settles any pending operation, so 7 + 3 followed by the menu item
        // returns 10; with no operation pending, Calculate just copies the typed value into
        // resultAmount.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Calculate();
                OnDoneClick(resultAmount);
                return true;
            }
        });



        operationText = findViewById(R.id.operationTextView);
        resultText = findViewById(R.id.resultTextView);
        memoText = findViewById(R.id.memoTextView);

        View button = findViewById(R.id.button0);
        button.setOnClickListener(this);
        button = findViewById(R.id.button1);
        button.setOnClickListener(this);
        button = findViewById(R.id.button2);
        button.setOnClickListener(this);
        button = findViewById(R.id.button3);
        button.setOnClickListener(this);
        button = findViewById(R.id.button4);
        button.setOnClickListener(this);
        button = findViewById(R.id.button5);
        button.setOnClickListener(this);
        button = findViewById(R.id.button6);
        button.setOnClickListener(this);
        button = findViewById(R.id.button7);
        button.setOnClickListener(this);
        button = findViewById(R.id.button8);
        button.setOnClickListener(this);
        button = findViewById(R.id.button9);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonSign);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonDot);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonMP);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonMS);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonMR);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonMC);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonDiv);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonSubstract);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonMult);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonAdd);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonC);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonBack);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonUnder);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonPercent);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonResult);
        button.setOnClickListener(this);
        button = findViewById(R.id.buttonCE);
        // These three keys get a null check because findViewById returns null when the layout has
        // no view with that id.
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.buttonMM);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.buttonSuper);
        if (button != null) {
            button.setOnClickListener(this);
        }

        Intent i = getIntent();
        mCurrencyID = i.getLongExtra("com.sydeza.finance.currencyID", 0);
        // resultAmount is read from the intent, and on recreation from the bundle with the entry
        // in progress.
        resultAmount = i.getDoubleExtra("com.sydeza.finance.Amount", 0.0);
        // слегка округлим бессвязанное значение, чтоб получить красивый вывод
        if (Math.abs(resultAmount) < 1.0E-13) {
            resultAmount = 0.0;
        }
        // A fresh start treats the incoming amount as an already computed result, so the first
        // digit typed replaces it instead of extending it.
        if (savedInstanceState == null) {
            currentAmount = resultAmount;
            zeroShift = 0;
            operation = OP_None;
            bDot = false;
            state = ST_RESULT;
        } else {
            currentAmount = savedInstanceState.getDouble("currentAmount");
            zeroShift = savedInstanceState.getInt("zeroShift");
            operation = savedInstanceState.getChar("operation");
            bDot = savedInstanceState.getBoolean("bDot");
            state = savedInstanceState.getChar("state");
            resultAmount = savedInstanceState.getDouble("resultAmount");
        }
        // An empty string means nothing is being typed, and in that case the result is shown
        // instead.
        String sText = getCurrentAmountString();
        if (sText.isEmpty()) {
            resultText.setText(numberFormatter.format(resultAmount));
        } else {
            resultText.setText(sText);
        }
        // A memory value within 1e-13 of zero counts as empty, and the indicator is blanked.
        if (Math.abs(calculatorMemory) > 1.0E-13) {
            memoText.setText("M " + numberFormatter.format(calculatorMemory));
        } else {
            memoText.setText(" ");
        }
        updateOperation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // calculatorMemory and mCurrencyID are not saved: the first is static, and the second is
        // read again from the intent in onCreate.
        outState.putDouble("currentAmount", currentAmount);
        outState.putInt("zeroShift", zeroShift);
        outState.putChar("operation", operation);
        outState.putBoolean("bDot", bDot);
        outState.putChar("state", state);
        outState.putDouble("resultAmount", resultAmount);
    }

    /**
     * Shows the sign of the pending operation; OP_None and any other code show nothing.
     */
    void updateOperation() {
        switch (operation) {
            case OP_Add:
                operationText.setText("+");
                break;
            case OP_Minus:
                operationText.setText("-");
                break;
            case OP_Mult:
                operationText.setText("*");
                break;
            case OP_Div:
                operationText.setText("/");
                break;
            default:
                operationText.setText("");
                break;
        }
    }

    /**
     * Moves between entry states with the side effects each transition needs. ST_OPER settles the
     * previous operand through Calculate only when coming from another state, so pressing + and
     * then * just swaps the operator. ST_VALUE clears the operand and the display only on entry,
     * so digits typed in a row accumulate. Any other state is set directly and drops a pending
     * dot.
     */
    void setState(char newState) {
        switch (newState) {
            case ST_OPER:
                if (state != ST_OPER) {
                    Calculate();
                    state = ST_OPER;
                }
                break;
            case ST_VALUE:
                if (state != ST_VALUE) {
                    currentAmount = 0.0;
                    resultText.setText("0");
                    state = ST_VALUE;
                }
                break;
            default:
                state = newState;
                bDot = false;
                break;
        }
    }

    /**
     * Applies the pending operation to resultAmount once an operand has been typed. Trace 7 + 3:
     * with resultAmount 7, operation OP_Add, state ST_VALUE and currentAmount 3, resultAmount
     * becomes 10, the display shows 10, the state becomes ST_RESULT and the operation is cleared.
     * In ST_RESULT only the flags and the operator label are reset.
     */
    void Calculate() {
        bDot = false;
        zeroShift = 0;
        operationText.setText("");
        if (state == ST_VALUE) {
            switch (operation) {
                case OP_Add:
                    resultAmount += currentAmount;
                    break;
                case OP_Minus:
                    resultAmount -= currentAmount;
                    break;
                case OP_Mult:
                    resultAmount *= currentAmount;
                    break;
                case OP_Div:
                    // Division by zero gives 0 instead of an infinity or NaN.
                    if (Math.abs(currentAmount) > 0.0) {
                        resultAmount /= currentAmount;
                    } else {
                        resultAmount = 0.0;
                    }
                    break;
                default:
                    // без операции просто принимаем текущее значение
                    resultAmount = currentAmount;
                    // The early return leaves the state at ST_VALUE and currentAmount unchanged,
                    // so callers such as setState(ST_OPER) or the square key set the next state
                    // themselves.
                    return;
            }
            // Cleared so the next operand starts empty.
            currentAmount = 0;
            resultText.setText(numberFormatter.format(resultAmount));
            // установим флаг расчета
            setState(ST_RESULT);
            operation = OP_None;
        } else if (state == ST_OPER) {
            // повторим расчет до нужного значения
            currentAmount = resultAmount;
            // With an operator chosen but no operand typed, the result is reused as the operand
            // and Calculate recurses once in ST_VALUE, so 5 + = gives 5 + 5 = 10.
            resultText.setText(numberFormatter.format(currentAmount));
            state = ST_VALUE;
            Calculate();
        }
    }

    /**
     * Rebuilds the operand text as it was typed, because formatting the double alone loses a
     * trailing dot and trailing fraction zeros. For example, 2.0 with bDot gives "2.", 1.5 with
     * zeroShift 2 gives "1.500", and 0 with bDot gives "0.".
     */
    String getCurrentAmountString() {
        String str;
        // Returning "" for an untouched zero lets the first digit replace the "0" shown after
        // setState(ST_VALUE) instead of producing "07".
        if (currentAmount != 0.0 || zeroShift > 0 || bDot) {
            str = numberFormatter.format(currentAmount);
        } else {
            str = "";
        }
        // не нашли десятичный разделитель, а он нужен
        if ((bDot || zeroShift > 0) && str.indexOf('.') < 0) {
            str = str + ".";
        }
        // если справа были нули, то добавим их
        for (int i = 0; i < zeroShift; ++i) {
            str = str + "0";
        }
        return str;
    }

    /**
     * Appends one digit to the operand text and parses the result back into currentAmount. Trace 2
     * . 0 5: after the dot str is "2."; the 0 makes it "2.0" with zeroShift 1 (parsed 2.0, shown
     * "2.0"); then 5 gives "2.05", parsed as 2.05, and zeroShift resets to 0 because a nonzero
     * digit now ends the fraction.
     */
    void addNumber(int nNum) {
        setState(ST_VALUE);
        String str = getCurrentAmountString();
        // если стоит разделитель дробной части, то идем сюда
        if (bDot) {
            // если число нулевое, то увеличим количество нулевых смещений
            if (nNum == 0) {
                // A zero right after the dot is counted here, because the formatter drops it the
                // next time currentAmount is formatted.
                ++zeroShift;
            }
            // вводим дробное значение, проверим неоднократный ввод разделителя
            if (str.indexOf('.') < 0) {
                str = str + "." + String.valueOf(nNum);
            } else {
                str = str + String.valueOf(nNum);
            }
            bDot = false;
        } else {
            str = str + String.valueOf(nNum);
            // In the integer part the formatter keeps a 0, so only zeros after the '.' are
            // counted.
            if (nNum == 0) {
                if (str.indexOf('.') >= 0) {
                    ++zeroShift;
                }
            }
        }
        // Text the formatter cannot parse falls back to 0.
        try {
            currentAmount = numberFormatter.parse(str).doubleValue();
        } catch (ParseException e) {
            currentAmount = 0.0;
        }
        resultText.setText(str);
        // Once a nonzero digit follows, the earlier zeros become part of the formatted value, so
        // the count is dropped.
        if (nNum != 0) {
            zeroShift = 0;
        }
    }

    /**
     * Dispatches every keypad key. Digits and the dot build currentAmount, operators go through
     * setState(ST_OPER), and the remaining keys edit currentAmount, resultAmount or
     * calculatorMemory depending on the state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button0:
                addNumber(0);
                break;
            case R.id.button1:
                addNumber(1);
                break;
            case R.id.button2:
                addNumber(2);
                break;
            case R.id.button3:
                addNumber(3);
                break;
            case R.id.button4:
                addNumber(4);
                break;
            case R.id.button5:
                addNumber(5);
                break;
            case R.id.button6:
                addNumber(6);
                break;
            case R.id.button7:
                addNumber(7);
                break;
            case R.id.button8:
                addNumber(8);
                break;
            case R.id.button9:
                addNumber(9);
                break;
            case R.id.buttonAdd:
                // setState(ST_OPER) runs before the new operator is stored so that Calculate still
                // applies the previous one; for example, 2 + 3 * settles 5 first.
                setState(ST_OPER);
                operation = OP_Add;
                updateOperation();
                break;
            case R.id.buttonBack: {
                // Backspace works only while an operand is being typed. It undoes, in order, a
                // pending dot, then one trailing fraction zero, then the last formatted character.
                if (state == ST_VALUE) {
                    if (bDot) {
                        // уберем флаг разделителя дробной части
                        bDot = false;
                        resultText.setText(numberFormatter.format(currentAmount));
                        break;
                    }
                    // если присутствуют нулевые смещения
                    if (zeroShift > 0) {
                        // уменьшем их количество на 1
                        --zeroShift;
                        // For example, "2.00" with zeroShift 2 becomes "2.0"; from "2.0" it
                        // becomes "2", and onDotClick restores the "2." stage so the next
                        // backspace removes the dot.
                        String str = numberFormatter.format(currentAmount);
                        // не нашли десятичный разделитель, а нулевые смещения есть
                        if (zeroShift > 0 && str.indexOf('.') < 0) {
                            str = str + ".";
                        }
                        // если справа были нули, то добавим их
                        for (int i = 0; i < zeroShift; ++i) {
                            str = str + "0";
                        }
                        resultText.setText(str);
                        if (zeroShift == 0) {
                            onDotClick();
                        }
                        break;
                    }
                    // уберем один символ у значения
                    String str = numberFormatter.format(currentAmount);
                    // Removes the last character and parses again. For example, 2.5 becomes "2.",
                    // which parses to 2 and shows "2"; the trailing '.' then sends it through
                    // onDotClick, so the display returns to "2.". A remainder that does not parse,
                    // such as a lone "-" left from "-7", gives 0.
                    if (str.length() > 1) {
                        str = str.substring(0, str.length() - 1);
                        try {
                            currentAmount = numberFormatter.parse(str).doubleValue();
                        } catch (ParseException e) {
                            currentAmount = 0.0;
                        }
                        String sText = numberFormatter.format(currentAmount);
                        // не нашли десятичный разделитель, а нулевые смещения есть
                        if (zeroShift > 0 && sText.indexOf('.') < 0) {
                            sText = sText + ".";
                        }
                        // если справа были нули, то добавим их
                        for (int i = 0; i < zeroShift; ++i) {
                            sText = sText + "0";
                        }
                        resultText.setText(sText);
                        // после удаления символа значение закончилось разделителем
                        if (str.length() > 0 && str.indexOf('.') == (str.length() - 1)) {
                            onDotClick();
                        }
                        break;
                    }
                    // A single character, such as "7", clears to 0.
                    currentAmount = 0.0;
                    resultText.setText("0");
                }
                break;
            }
            // C clears everything except the memory register.
            case R.id.buttonC:
                bDot = false;
                currentAmount = 0.0;
                resultAmount = 0.0;
                zeroShift = 0;
                state = ST_RESULT;
                operation = OP_None;
                operationText.setText("");
                resultText.setText("0");
                break;
            case R.id.buttonCE:
                // CE keeps the state and the pending operation, so 7 + 3 CE 4 = gives 11; only in
                // ST_RESULT is the result itself zeroed.
                bDot = false;
                currentAmount = 0.0;
                zeroShift = 0;
                resultText.setText("0");
                // текущего значения еще не было, значит сброс в ноль
                if (state == ST_RESULT) {
                    resultAmount = 0.0;
                }
                break;
            case R.id.buttonDiv:
                setState(ST_OPER);
                operation = OP_Div;
                updateOperation();
                break;
            case R.id.buttonDot:
                onDotClick();
                break;
            case R.id.buttonMC:
                calculatorMemory = 0.0;
                memoText.setText(" ");
                break;
            case R.id.buttonMM: {
                // MM and MP use the operand while typing and the result otherwise; in ST_OPER
                // memory is left unchanged. The indicator is blanked when memory falls within 1e-9
                // of zero.
                if (state == ST_VALUE) {
                    calculatorMemory -= currentAmount;
                } else if (state == ST_RESULT) {
                    calculatorMemory -= resultAmount;
                }
                if (Math.abs(calculatorMemory) > 1.0E-9) {
                    memoText.setText("M " + numberFormatter.format(calculatorMemory));
                } else {
                    memoText.setText(" ");
                }
                break;
            }
            case R.id.buttonMP: {
                if (state == ST_VALUE) {
                    calculatorMemory += currentAmount;
                } else if (state == ST_RESULT) {
                    calculatorMemory += resultAmount;
                }
                if (Math.abs(calculatorMemory) > 1.0E-9) {
                    memoText.setText("M " + numberFormatter.format(calculatorMemory));
                } else {
                    memoText.setText(" ");
                }
                break;
            }
            case R.id.buttonMR: {
                // setState runs first so that a recall from ST_RESULT or ST_OPER starts a fresh
                // operand. The recalled value then stays in ST_VALUE, so digits typed next are
                // appended to it: memory 12 followed by 3 gives 123.
                setState(ST_VALUE);
                // дальше будут вводиться сразу целые
                bDot = false;
                zeroShift = 0;
                currentAmount = calculatorMemory;
                resultText.setText(numberFormatter.format(currentAmount));
                break;
            }
            case R.id.buttonMS: {
                // Like MP and MM, MS in ST_OPER leaves memory as it was.
                if (state == ST_VALUE) {
                    calculatorMemory = currentAmount;
                } else if (state == ST_RESULT) {
                    calculatorMemory = resultAmount;
                }
                if (Math.abs(calculatorMemory) > 1.0E-9) {
                    memoText.setText("M " + numberFormatter.format(calculatorMemory));
                } else {
                    memoText.setText(" ");
                }
                break;
            }
            case R.id.buttonMult:
                setState(ST_OPER);
                operation = OP_Mult;
                updateOperation();
                break;
            case R.id.buttonPercent:
                zeroShift = 0;
                // Takes a percentage of the operand. With no operation it divides by 100; with an
                // operation pending it takes that percentage of the result, so 200 + 10 % turns
                // the operand into 20 and = then gives 220.
                if (state == ST_VALUE) {
                    if (operation == OP_None) {
                        currentAmount = 0.01 * currentAmount;
                    } else {
                        currentAmount = resultAmount * currentAmount * 0.01;
                    }
                    resultText.setText(numberFormatter.format(currentAmount));
                } else if (state == ST_RESULT) {
                    resultAmount = 0.01 * resultAmount;
                    resultText.setText(numberFormatter.format(resultAmount));
                }
                break;
            case R.id.buttonResult: {
                // The first = computes and a second = returns. In ST_RESULT, or with a typed value
                // and no operation, the amount goes straight back through OnDoneClick.
                if (state == ST_RESULT) {
                    OnDoneClick(resultAmount);
                } else if (state == ST_VALUE && operation == OP_None) {
                    OnDoneClick(currentAmount);
                } else {
                    Calculate();
                }
                break;
            }
            case R.id.buttonSign:
                zeroShift = 0;
                // Zero is left alone, since negating it would give -0.0 and display "-0"; in
                // ST_OPER nothing changes.
                if (state == ST_VALUE && currentAmount != 0.0) {
                    currentAmount = currentAmount * (-1);
                    resultText.setText(numberFormatter.format(currentAmount));
                } else if (state == ST_RESULT && resultAmount != 0.0) {
                    resultAmount = resultAmount * (-1);
                    resultText.setText(numberFormatter.format(resultAmount));
                }
                break;
            case R.id.buttonSubstract:
                setState(ST_OPER);
                operation = OP_Minus;
                updateOperation();
                break;
            case R.id.buttonSuper:
                zeroShift = 0;
                if (state == ST_VALUE) {
                    // Squares while typing: with 3 + 4 pending, the operand becomes 16 and
                    // Calculate gives 19.
                    currentAmount = currentAmount * currentAmount;
                    resultText.setText(numberFormatter.format(currentAmount));
                    // The new value settles into the result, so = and the next operator use it.
                    Calculate();
                } else if (state == ST_RESULT) {
                    resultAmount = resultAmount * resultAmount;
                    resultText.setText(numberFormatter.format(resultAmount));
                }
                // Forcing ST_RESULT matters when Calculate returned early with no operation and
                // left ST_VALUE; without it, the next digit would be appended to the squared value
                // instead of starting a new number.
                setState(ST_RESULT);
                break;
            case R.id.buttonUnder:
                zeroShift = 0;
                // The reciprocal skips zero in either state and follows the same
                // settle-then-ST_RESULT path as the square key.
                if (state == ST_VALUE && Math.abs(currentAmount) > 0.0) {
                    currentAmount = 1.0 / currentAmount;
                    resultText.setText(numberFormatter.format(currentAmount));
                    Calculate();
                } else if (state == ST_RESULT && Math.abs(resultAmount) > 0.0) {
                    resultAmount = 1.0 / resultAmount;
                    resultText.setText(numberFormatter.format(resultAmount));
                }
                setState(ST_RESULT);
                break;
        }
    }

    /**
     * Starts an operand if none is being typed, then marks the dot. The '.' is drawn only when the
     * formatted value has none and no zeros are pending, so pressing the dot on 2.5, or again on
     * "2.", changes nothing on screen.
     */
    void onDotClick() {
        setState(ST_VALUE);
        bDot = true;
        String str = numberFormatter.format(currentAmount);
        if (str.indexOf('.') < 0 && zeroShift == 0) {
            resultText.setText(str + ".");
        }
    }

    /**
     * Returns ResultValue as RESULT_OK, together with the currency, field, transaction and
     * schedule ids copied from the launching intent (each 0 when absent), and closes the screen.
     */
    void OnDoneClick(double ResultValue) {
        Intent result = new Intent();
        result.putExtra("com.sydeza.finance.currencyID", mCurrencyID);
        Intent intent = getIntent();
        int nFieldID = intent.getIntExtra("com.sydeza.finance.fieldID", 0);
        result.putExtra("com.sydeza.finance.fieldID", nFieldID);
        result.putExtra("com.sydeza.finance.Amount", ResultValue);
        long CurrentTransactionID = intent.getLongExtra("com.sydeza.finance.transactionID", 0);
        result.putExtra("com.sydeza.finance.transactionID", CurrentTransactionID);
        long CurrentScheduleID = intent.getLongExtra("com.sydeza.finance.scheduleTransactionID", 0);
        result.putExtra("com.sydeza.finance.scheduleTransactionID", CurrentScheduleID);
        setResult(RESULT_OK, result);
        finish();
    }

}
