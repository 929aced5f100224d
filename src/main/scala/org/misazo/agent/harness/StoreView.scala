package org.misazo.agent.harness
