package com.fenlerel.connect.common.beans;

/**
 * A keyed data item of the account's cloud storage (Storage.load / batchLoad).
 */
public class AccountData {
}
