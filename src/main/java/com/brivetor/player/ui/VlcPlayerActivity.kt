package com.brivetor.player.ui

import unnamed.BaseActivity

class VlcPlayerActivity : BaseActivity()
