package com.pelritix.vpn
