package com.velrito.turnover.manager.media
