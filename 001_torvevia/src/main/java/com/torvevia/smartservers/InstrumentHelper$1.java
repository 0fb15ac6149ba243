package com.torvevia.smartservers;
