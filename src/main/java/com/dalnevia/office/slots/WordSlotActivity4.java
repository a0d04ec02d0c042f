package com.dalnevia.office.slots;

public class WordSlotActivity4 extends SlotActivity {

}
