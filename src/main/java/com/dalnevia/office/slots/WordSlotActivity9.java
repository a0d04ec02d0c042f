package com.dalnevia.office.slots;

public class WordSlotActivity9 extends SlotActivity {

}
