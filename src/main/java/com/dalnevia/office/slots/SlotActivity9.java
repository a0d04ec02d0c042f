package com.dalnevia.office.slots;

public class SlotActivity9 extends SlotActivity {

}
