/*
 * Holds a device's id, architecture and operating system with its transactions, keeping the list
 * passed in. FootprintRecordTask fills it from device properties and serializes it with Jackson,
 * whose getter naming yields JSON keys such as device_id.
 */
package com.lorvetro.signarstandaloneintegrable.models.footprint;

import java.util.List;

public class Origin {

    private final String device_id;
    private final String arch;
    private final String so;
    private final List<Transaction> transactions;

    public Origin(String device_id, String arch, String so, List<Transaction> transactions) {
        this.device_id = device_id;
        this.arch = arch;
        this.so = so;
        this.transactions = transactions;
    }

    public String getDevice_id() {
        return device_id;
    }

    public String getArch() {
        return arch;
    }

    public String getSo() {
        return so;
    }

    public List<Transaction> getTransactions() {
        return transactions;
    }
}
