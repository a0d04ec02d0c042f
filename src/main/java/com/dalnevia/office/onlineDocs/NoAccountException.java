package com.dalnevia.office.onlineDocs;

/**
 * The uri belongs to no account the user has (or to the cloud while nobody is signed in).
 */
public class NoAccountException extends RuntimeException {
}
