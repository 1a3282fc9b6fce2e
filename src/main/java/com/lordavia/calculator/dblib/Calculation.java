/*
 * Describes one conversion setup, made of source bank, base code, rate type and buy/sell side,
 * with its ordered currencies as Process entries, and can travel in a Parcel. generateId builds an
 * id from those four settings; RateDatabase uses the id as the key of the calculation row and to
 * link process rows, storing each process's list index as its position. The Parcel constructor
 * mirrors writeToParcel field by field, including the typed process list.
 */
package com.lordavia.calculator.dblib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of currencies converted against a base currency at one bank's rates. Value type is the
 * rate type (1 banknotes, 2 telegraphic transfer, 3 Yahoo quote), buy/sell type 1 buy, 2 sell.
 */
public class Calculation implements Parcelable {
    private String id;
    private int type;
    private String bankName;
    private String baseCode;
    private int valueType;
    private int buySellType;
    /**
     * Order matters: CalculatorFragment edits and removes processes by row index, and RateDatabase
     * saves each one's index as its position.
     */
    private List<Process> processes = new ArrayList<>();

    public Calculation() {
    }

    protected Calculation(Parcel in) {
        id = in.readString();
        type = in.readInt();
        bankName = in.readString();
        baseCode = in.readString();
        valueType = in.readInt();
        buySellType = in.readInt();
        // readTypedList fills the existing list using Process.CREATOR, whose reads must match
        // Process.writeToParcel.
        in.readTypedList(processes, Process.CREATOR);
    }

    /**
     * The same bank, rate type, buy/sell type and base currency always give the same id.
     */
    public String generateId() {
        // For bank YAHOO, value type 3, buy/sell type 1 and base USD this gives YAHOO/3/1/USD.
        // type is not part of it, so calculations that differ only in type share an id; the result
        // is not stored, so setId must still be called.
        return bankName + "/" + valueType + "/" + buySellType + "/" + baseCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBaseCode() {
        return baseCode;
    }

    public void setBaseCode(String baseCode) {
        this.baseCode = baseCode;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public int getBuySellType() {
        return buySellType;
    }

    public void setBuySellType(int buySellType) {
        this.buySellType = buySellType;
    }

    public List<Process> getProcesses() {
        return processes;
    }

    /**
     * Replaces the list outright; RateDatabase.findCalculation uses it to attach the processes it
     * read.
     */
    public void setProcesses(List<Process> processes) {
        this.processes = processes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(bankName);
        dest.writeString(baseCode);
        dest.writeInt(valueType);
        dest.writeInt(buySellType);
        dest.writeTypedList(processes);
    }

    public static final Creator<Calculation> CREATOR = new Creator<Calculation>() {
        @Override
        public Calculation createFromParcel(Parcel in) {
            return new Calculation(in);
        }

        @Override
        public Calculation[] newArray(int size) {
            return new Calculation[size];
        }
    };

    /**
     * One currency of a calculation.
     */
    public static class Process implements Parcelable {
        private String calculationId;
        private String currencyCode;

        public Process() {
        }

        /**
         * Reads the calculation id and then the code, the order writeToParcel writes them.
         */
        protected Process(Parcel in) {
            calculationId = in.readString();
            currencyCode = in.readString();
        }

        public void setCalculationId(String calculationId) {
            this.calculationId = calculationId;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(calculationId);
            dest.writeString(currencyCode);
        }

        public static final Creator<Process> CREATOR = new Creator<Process>() {
            @Override
            public Process createFromParcel(Parcel in) {
                return new Process(in);
            }

            @Override
            public Process[] newArray(int size) {
                return new Process[size];
            }
        };
    }
}
