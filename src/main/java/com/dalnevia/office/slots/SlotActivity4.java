package com.dalnevia.office.slots;

public class SlotActivity4 extends SlotActivity {

}
