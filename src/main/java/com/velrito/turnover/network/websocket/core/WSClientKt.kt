package com.velrito.turnover.network.websocket.core
