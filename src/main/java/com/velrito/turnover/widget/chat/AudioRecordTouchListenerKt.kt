package com.velrito.turnover.widget.chat
