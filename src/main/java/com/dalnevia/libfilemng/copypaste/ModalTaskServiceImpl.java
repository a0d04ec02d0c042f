package com.dalnevia.libfilemng.copypaste;

import com.dalnevia.android.ui.modaltaskservice.ModalTaskService;

/**
 * The service that runs the file operations of ModalTaskManager (paste, extract, delete,
 * compress, secure).
 */
public class ModalTaskServiceImpl extends ModalTaskService {
}
