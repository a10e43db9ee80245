package com.brivetor.player.ui

import unnamed.BaseActivity

class EpgActivity : BaseActivity()
