package com.dalnevia.office.monetization.agitation.bar;

import com.dalnevia.office.fragment.msgcenter.CustomMessage;

/**
 * A Go Premium promotion made from a message-center custom message (GoPremium opens with its id):
 * the message gives the title, text and name instead of the remote config. It shows no
 * notification of its own.
 */
public class CustomMessagePromotion extends GoPremiumPromotionOffice
    {
    private final CustomMessage message;

    public CustomMessagePromotion(CustomMessage message)
        {
        super(null);
        this.message = message;
        }

    @Override
    public void initWithTagManager()
        {
        _enabled = message.isValidInRuntime();
        _title = message.getTitle();
        _message = message.getAgitationBarMessage();
        _name = message.getId();
        _page = "";
        _showNotification = false;
        }
    }
