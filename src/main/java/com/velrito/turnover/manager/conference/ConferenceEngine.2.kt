package com.velrito.turnover.manager.conference
